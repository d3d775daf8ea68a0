/*
 * Connects PhotoBarFragment to its inflated layout. The constructor stores the duration label,
 * seek bar and done button in the fragment's fields, and routes clicks on the done and cancel
 * buttons to onClickDone and onClickCancel through ButterKnife's debouncing click listener. The
 * cancel button is held only here, not in the fragment. unbind clears the fields and removes both
 * click listeners; a second call throws IllegalStateException.
 */
package com.pribelio.app.ui.fragment;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PhotoBarFragment_ViewBinding implements Unbinder {
  private PhotoBarFragment target;

  private View doneButtonView;
  private View cancelButtonView;

  public PhotoBarFragment_ViewBinding(final PhotoBarFragment target, View source) {
    this.target = target;

    target.mDurationText = Utils.findOptionalViewAsType(source, R.id.tvPhotoDurationText, "field 'mDurationText'", TextView.class);
    target.mPhotoDurationSeekBar = Utils.findOptionalViewAsType(source, R.id.sbPhotoDuration, "field 'mPhotoDurationSeekBar'", SeekBar.class);
    View view;
    view = Utils.findOptionalViewAsType(source, R.id.duration_bar_done_button, "field 'doneButton' and method 'onClickDone'", View.class);
    target.doneButton = view;
    // Held separately so unbind can still detach the listener after the fragment's field has been
    // cleared.
    doneButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDone();
      }
    });
    view = Utils.findOptionalViewAsType(source, R.id.duration_bar_cancel_button, "method 'onClickCancel'", View.class);
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancel();
      }
    });
  }

  @Override
  public void unbind() {
    PhotoBarFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDurationText = null;
    target.mPhotoDurationSeekBar = null;
    target.doneButton = null;

    doneButtonView.setOnClickListener(null);
    doneButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
