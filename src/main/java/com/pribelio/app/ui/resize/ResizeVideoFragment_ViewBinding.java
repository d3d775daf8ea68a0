/*
 * ButterKnife binding for ResizeVideoFragment: the constructor finds each required view by id,
 * stores it in the fragment's fields, and wires Done and Cancel through debouncing click listeners
 * to onClickDone and onClickCancel. unbind clears those fields and listeners and may run only
 * once.
 */
package com.pribelio.app.ui.resize;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.widget.TouchImageView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ResizeVideoFragment_ViewBinding implements Unbinder {
  private ResizeVideoFragment target;

  /**
   * Button references are kept so that unbind can remove their listeners after the fragment's
   * fields are nulled.
   */
  private View doneButtonView;

  private View cancelButtonView;

  /**
   * findRequiredView fails with the given description when an id is missing, so every view here
   * must exist in the layout passed as source.
   */
  public ResizeVideoFragment_ViewBinding(final ResizeVideoFragment target, View source) {
    this.target = target;

    target.mRootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'mRootView'", ViewGroup.class);
    target.mCropView = Utils.findRequiredViewAsType(source, R.id.vCropView, "field 'mCropView'", TouchImageView.class);
    target.placeholderTouchView = Utils.findRequiredView(source, R.id.resize_placeholder_touch_view, "field 'placeholderTouchView'");
    target.borderView = Utils.findRequiredView(source, R.id.resize_border_image_view, "field 'borderView'");
    target.mLetterboxRecyclerView = Utils.findRequiredViewAsType(source, R.id.rvLetterBox, "field 'mLetterboxRecyclerView'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.edit_subscreen_done_button, "field 'doneButton' and method 'onClickDone'");
    target.doneButton = view;
    doneButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDone();
      }
    });
    // Cancel has no field in the fragment; only its click is bound.
    view = Utils.findRequiredView(source, R.id.edit_subscreen_cancel_button, "method 'onClickCancel'");
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancel();
      }
    });
  }

  @Override
  public void unbind() {
    ResizeVideoFragment target = this.target;
    // A second unbind throws, because the first call clears target;
    // ResizeVideoFragment.onDestroyView calls it once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.mCropView = null;
    target.placeholderTouchView = null;
    target.borderView = null;
    target.mLetterboxRecyclerView = null;
    target.doneButton = null;

    doneButtonView.setOnClickListener(null);
    doneButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
