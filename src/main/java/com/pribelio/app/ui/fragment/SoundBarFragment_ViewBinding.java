/*
 * Connects SoundBarFragment to its inflated layout. The constructor stores the volume seek bar and
 * the done button in the fragment's fields, and sends clicks on done and cancel to onClickDone and
 * onClickCancel through ButterKnife's debouncing listener. Both button views are kept here so that
 * unbind can detach their listeners after clearing the fields; calling unbind a second time throws
 * IllegalStateException.
 */
package com.pribelio.app.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SoundBarFragment_ViewBinding implements Unbinder {
  private SoundBarFragment target;

  private View doneButtonView;
  private View cancelButtonView;

  public SoundBarFragment_ViewBinding(final SoundBarFragment target, View source) {
    this.target = target;

    target.mVolumeSeekBar = Utils.findOptionalViewAsType(source, R.id.sbSoundBarVolume, "field 'mVolumeSeekBar'", SeekBar.class);
    View view;
    view = Utils.findOptionalViewAsType(source, R.id.sound_bar_done_button, "field 'doneButton' and method 'onClickDone'", View.class);
    // Looked up as a plain View so it can take the click listener, then cast separately because
    // the field is an ImageView.
    target.doneButton = Utils.castView(view, R.id.sound_bar_done_button, "field 'doneButton'", ImageView.class);
    doneButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDone();
      }
    });
    view = Utils.findOptionalViewAsType(source, R.id.sound_bar_cancel_button, "method 'onClickCancel'", View.class);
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
    SoundBarFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVolumeSeekBar = null;
    target.doneButton = null;

    doneButtonView.setOnClickListener(null);
    doneButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
