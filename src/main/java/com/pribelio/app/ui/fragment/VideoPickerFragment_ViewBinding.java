/*
 * Connects the views of VideoPickerFragment's layout to the fragment. The constructor assigns
 * mPopupView and attaches debounced click listeners that call the fragment's cancel, record and
 * album methods. It keeps each clickable view so that unbind can detach the listener and clear the
 * fragment's popup field.
 */
package com.pribelio.app.ui.fragment;

import android.view.View;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class VideoPickerFragment_ViewBinding implements Unbinder {
  /**
   * Holds a value until unbind. A null value marks the bindings as already cleared.
   */
  private VideoPickerFragment target;

  private View cancelButton;

  private View recordButton;

  private View albumButton;

  public VideoPickerFragment_ViewBinding(final VideoPickerFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the layout lacks the id, and the message names the member in the last argument.
    target.mPopupView = Utils.findRequiredView(source, R.id.video_picker_layout, "field 'mPopupView'");
    view = Utils.findRequiredView(source, R.id.tvVideoPickCancel, "method 'onClickCancel'");
    cancelButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancel();
      }
    });
    // The record and album ids lead to handlers that act only when a picker listener is set.
    view = Utils.findRequiredView(source, R.id.ivVideoRecord, "method 'onClickRecord'");
    recordButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRecord();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivVideoAlbum, "method 'onClickAlbum'");
    albumButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAlbum();
      }
    });
  }

  @Override
  public void unbind() {
    VideoPickerFragment target = this.target;
    // A second unbind throws instead of releasing views twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Makes mPopupView null, so later dismissals skip the animation and only hide the background.
    target.mPopupView = null;

    cancelButton.setOnClickListener(null);
    cancelButton = null;
    recordButton.setOnClickListener(null);
    recordButton = null;
    albumButton.setOnClickListener(null);
    albumButton = null;
  }
}
