/*
 * Connects the views of VideoClipVolumeFragment's layout to the fragment. The constructor assigns
 * the seek bar and the done button to the fragment. It attaches debounced click listeners for
 * done, volume up, volume down and cancel, each calling the matching fragment method. unbind
 * detaches the listeners and sets the fragment's two bound fields to null.
 */
package com.pribelio.app.ui.fragment;

import android.view.View;
import android.widget.SeekBar;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class VideoClipVolumeFragment_ViewBinding implements Unbinder {
  /**
   * Holds a value until unbind. A null value marks the bindings as already cleared.
   */
  private VideoClipVolumeFragment target;

  private View doneButtonView;

  private View volumeUpButton;

  private View volumeDownButton;

  private View cancelButton;

  public VideoClipVolumeFragment_ViewBinding(final VideoClipVolumeFragment target, View source) {
    this.target = target;

    View view;
    // Also checks that the found view is a SeekBar, and throws if it is not.
    target.mVolumeBar = Utils.findRequiredViewAsType(source, R.id.sbSoundValueOriginal, "field 'mVolumeBar'", SeekBar.class);
    // This view is both a bound field and a click target. It is stored in the fragment and in
    // doneButtonView, so unbind can remove its listener after clearing the fragment's field.
    view = Utils.findRequiredView(source, R.id.clip_volume_bar_done_button, "field 'doneButton' and method 'onClickDone'");
    target.doneButton = view;
    doneButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDone();
      }
    });
    // The up and down buttons call the fragment's ±10 step methods. Each step reports its change
    // without going through the seek bar listener.
    view = Utils.findRequiredView(source, R.id.buttonSoundOrigValueUp, "method 'onClickVolumeUp'");
    volumeUpButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickVolumeUp();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonSoundOrigValueDown, "method 'onClickVolumeDown'");
    volumeDownButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickVolumeDown();
      }
    });
    view = Utils.findRequiredView(source, R.id.clip_volume_bar_cancel_button, "method 'onClickCancel'");
    cancelButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancel();
      }
    });
  }

  @Override
  public void unbind() {
    VideoClipVolumeFragment target = this.target;
    // A repeated unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVolumeBar = null;
    // After this, mVolumeBar is null, which setVolume checks. The fragment's other paths that use
    // the bar or the done button expect a live view.
    target.doneButton = null;

    doneButtonView.setOnClickListener(null);
    doneButtonView = null;
    volumeUpButton.setOnClickListener(null);
    volumeUpButton = null;
    volumeDownButton.setOnClickListener(null);
    volumeDownButton = null;
    cancelButton.setOnClickListener(null);
    cancelButton = null;
  }
}
