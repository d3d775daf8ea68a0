/*
 * Fills a transition picker row holder's layout, image and text fields from its item view, and
 * clears them again on unbind.
 */
package com.pribelio.app.ui.transition_picker;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.Utils;

public class TransitionPickerAdapter$TransitionPickerViewHolder_ViewBinding implements Unbinder {
  private TransitionPickerAdapter.TransitionPickerViewHolder target;

  public TransitionPickerAdapter$TransitionPickerViewHolder_ViewBinding(
      TransitionPickerAdapter.TransitionPickerViewHolder target, View source) {
    this.target = target;

    // itemLayout stays a plain View. The image and text lookups are type-checked and throw if the
    // view with that id has another type.
    target.itemLayout = Utils.findRequiredView(source, R.id.transition_picker_item_layout, "field 'itemLayout'");
    target.itemImageView = Utils.findRequiredViewAsType(source, R.id.transition_picker_item_image_view, "field 'itemImageView'", ImageView.class);
    target.itemTextView = Utils.findRequiredViewAsType(source, R.id.transition_picker_item_text_view, "field 'itemTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    TransitionPickerAdapter.TransitionPickerViewHolder target = this.target;
    // Because target is cleared on the first call, a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemLayout = null;
    target.itemImageView = null;
    target.itemTextView = null;
  }
}
