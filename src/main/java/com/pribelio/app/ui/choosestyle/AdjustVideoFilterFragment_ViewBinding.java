/*
 * Binds an AdjustVideoFilterFragment to its inflated view. The constructor looks up three views by
 * id into the fragment's fields and routes the cancel and done buttons to onClickCancel and
 * onClickDone. unbind undoes all of it and may run only once per binding.
 */
package com.pribelio.app.ui.choosestyle;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AdjustVideoFilterFragment_ViewBinding implements Unbinder {
  private AdjustVideoFilterFragment target;

  /**
   * Held only so unbind can detach the click listeners.
   */
  private View cancelButtonView;

  private View doneButtonView;

  public AdjustVideoFilterFragment_ViewBinding(final AdjustVideoFilterFragment target, View source) {
    this.target = target;

    // Throws if the id is missing or the view is of another type, with the quoted text naming the
    // field in the message.
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.tvTitleBarTitle, "field 'titleTextView'", TextView.class);
    target.strengthTextView = Utils.findRequiredViewAsType(source, R.id.adjust_video_filter_strength_text_view, "field 'strengthTextView'", TextView.class);
    target.strengthSeekBar = Utils.findRequiredViewAsType(source, R.id.adjust_video_filter_seekbar, "field 'strengthSeekBar'", SeekBar.class);
    cancelButtonView = Utils.findRequiredView(source, R.id.adjust_video_filter_cancel_button, "method 'onClickCancel'");
    // A debouncing listener filters out rapid repeated taps before the fragment method runs.
    cancelButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancel();
      }
    });
    doneButtonView = Utils.findRequiredView(source, R.id.adjust_video_filter_done_button, "method 'onClickDone'");
    doneButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDone();
      }
    });
  }

  @Override
  public void unbind() {
    AdjustVideoFilterFragment target = this.target;
    // The first call nulls target, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleTextView = null;
    target.strengthTextView = null;
    target.strengthSeekBar = null;

    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    doneButtonView.setOnClickListener(null);
    doneButtonView = null;
  }
}
