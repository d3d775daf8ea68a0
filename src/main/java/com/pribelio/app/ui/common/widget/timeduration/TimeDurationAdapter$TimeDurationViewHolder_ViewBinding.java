/*
 * Binds a TimeDurationViewHolder's layout and text fields to views found by id in the given source
 * view. unbind nulls both fields and drops the target, so a second unbind throws
 * IllegalStateException.
 */
package com.pribelio.app.ui.common.widget.timeduration;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.Utils;

public class TimeDurationAdapter$TimeDurationViewHolder_ViewBinding implements Unbinder {
  private TimeDurationAdapter.TimeDurationViewHolder target;

  public TimeDurationAdapter$TimeDurationViewHolder_ViewBinding(
      TimeDurationAdapter.TimeDurationViewHolder target, View source) {
    this.target = target;

    // findRequiredView throws when the id is absent, naming the field in the message; the typed
    // variant also checks that the view is a TextView.
    target.itemLayout = Utils.findRequiredView(source,
        R.id.time_duration_item_layout, "field 'itemLayout'");
    target.itemTextView = Utils.findRequiredViewAsType(source,
        R.id.time_duration_item_text_view, "field 'itemTextView'",
        TextView.class);
  }

  @Override
  public void unbind() {
    TimeDurationAdapter.TimeDurationViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemLayout = null;
    target.itemTextView = null;
  }
}
