/*
 * Connects the views of SoundSettingsFragment's layout to the fragment. ButterKnife.bind creates
 * this class for the fragment by matching the class name. The constructor assigns mPopupView and
 * attaches a debounced click listener to each of the four buttons, each one calling the matching
 * fragment method. It keeps references to those buttons so that unbind can detach the listeners
 * and clear the fragment's bound field.
 */
package com.pribelio.app.ui.fragment;

import android.view.View;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SoundSettingsFragment_ViewBinding implements Unbinder {
  /**
   * Holds a value from construction until unbind. A null value means the bindings are already
   * cleared.
   */
  private SoundSettingsFragment target;

  private View musicButton;

  private View tracksButton;

  private View effectsButton;

  private View cancelButton;

  public SoundSettingsFragment_ViewBinding(final SoundSettingsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from source, and its message names the member
    // given as the last argument.
    target.mPopupView = Utils.findRequiredView(source, R.id.rootSoundSettings, "field 'mPopupView'");
    view = Utils.findRequiredView(source, R.id.buttonSoundMusic, "method 'onClickMusic'");
    musicButton = view;
    // DebouncingOnClickListener ignores a click that arrives while an earlier debounced click is
    // still pending. This keeps a quick double tap from starting two dismissals.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMusic();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonSoundTracks, "method 'onClickTracks'");
    tracksButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTracks();
      }
    });
    // The effects button calls onClickSounds, so it reports index 2.
    view = Utils.findRequiredView(source, R.id.buttonSoundEffects, "method 'onClickSounds'");
    effectsButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSounds();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonSoundCancel, "method 'onClickCancel'");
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
    SoundSettingsFragment target = this.target;
    // A second unbind call fails here instead of touching views that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPopupView = null;

    musicButton.setOnClickListener(null);
    musicButton = null;
    tracksButton.setOnClickListener(null);
    tracksButton = null;
    effectsButton.setOnClickListener(null);
    effectsButton = null;
    cancelButton.setOnClickListener(null);
    cancelButton = null;
  }
}
