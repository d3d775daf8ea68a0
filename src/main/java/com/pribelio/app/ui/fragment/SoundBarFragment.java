/*
 * Adjusts a volume with a seek bar and reports it to the hosting activity, which must implement
 * SoundBarListener and is cast to EditVideoActivity to reach its music player. The starting value
 * comes from the fragment arguments, and each user move is reported as a non-final change. Done
 * reports the current value as final; Cancel restores the music player's volume and reports the
 * starting value with the return-to-original flag set.
 */
package com.pribelio.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.editvideo.EditVideoActivity;

import unnamed.ErrorReporter;

public class SoundBarFragment extends Fragment {
  @BindView(R.id.sbSoundBarVolume) SeekBar mVolumeSeekBar;
  @BindView(R.id.sound_bar_done_button) ImageView doneButton;

  private SoundBarListener listener;
  private Unbinder unbinder;
  private int initialVolume = 100;
  private int currentVolume = 100;
  /**
   * Read from the music player in onActivityCreated, but only if one exists at that point; Cancel
   * writes it back.
   */
  private float originalVolume;

  /**
   * Sets both values from the argument, so an unmoved bar reports the same number on Done and
   * Cancel; Bundle.getInt gives 0 when the key is absent.
   */
  private void loadVolumeArgument() {
    this.initialVolume = this.currentVolume = getArguments().getInt("audio_data_volume");
    mVolumeSeekBar.setProgress(this.initialVolume);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Restores the last chosen value when the fragment resumes.
    mVolumeSeekBar.setProgress(currentVolume);
  }

  @OnClick void onClickCancel() {
    if (((EditVideoActivity) getActivity()).getVideoPlayer().getMusicPlayer() != null)
      ((EditVideoActivity) getActivity()).getVideoPlayer().getMusicPlayer().setVolume(originalVolume);
    // Reported as not final and with returnToOriginal set, after the music player's volume has
    // been put back.
    listener.onVolumeChanged(initialVolume, false, true);
  }

  @OnClick void onClickDone() {
    listener.onVolumeChanged(currentVolume, true, true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Loads the argument before the listener is attached; that setProgress call does not come from
    // the user anyway.
    loadVolumeArgument();
    mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          currentVolume = progress;
          SoundBarFragment.this.listener.onVolumeChanged(currentVolume, false, false);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    if (((EditVideoActivity) getActivity()).getVideoPlayer().getMusicPlayer() != null)
      originalVolume = ((EditVideoActivity) getActivity()).getVideoPlayer().getMusicPlayer().getVolume();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      listener = (SoundBarListener) activity;
    }
    catch (ClassCastException e) {
      ErrorReporter.getInstance().logException(e, SoundBarFragment.class.getSimpleName());
      throw new ClassCastException(activity.toString()
              + " must implement SoundBarListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_sound_bar, container, false);
    unbinder = ButterKnife.bind(this, rootView);

    return rootView;
  }

  public interface SoundBarListener {
    void onVolumeChanged(int volume, boolean isFinalValue, boolean returnToOriginal);
  }
}
