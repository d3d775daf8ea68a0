/*
 * Lets the user pick a duration with a seek bar and returns it to the hosting activity, which must
 * implement PhotoBarListener. setDuration stores the original value and a copy rounded down to a
 * multiple of 100, which seeds the bar and the label. User moves update selectedDuration and the
 * label, and when applyOnRelease is set, releasing the bar reports the value at once. Done reports
 * the choice and Cancel the original, and each then goes back through the activity's back
 * handling.
 */
package com.pribelio.app.ui.fragment;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.widget.SeekBarController;

import unnamed.ErrorReporter;
import unnamed.TimeFormatter;

public class PhotoBarFragment extends Fragment {
  @BindView(R.id.tvPhotoDurationText) TextView mDurationText;
  @BindView(R.id.sbPhotoDuration) SeekBar mPhotoDurationSeekBar;
  @BindView(R.id.duration_bar_done_button) View doneButton;

  private PhotoBarListener listener;
  /**
   * The exact value given to setDuration; Cancel reports it, and so does Done when the selection
   * ends on the rounded value.
   */
  private int originalDuration;
  private int roundedDuration;
  private Unbinder unbinder;
  private SeekBarController durationBar;
  private int selectedDuration;
  private boolean applyOnRelease = true;

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }

  @Override
  public void onResume() {
    super.onResume();
    durationBar.setValue(selectedDuration);
  }

  /**
   * Rounds down to a multiple of 100, so 2,345 becomes 2,300; before the views exist it only
   * stores the values, and onActivityCreated and onResume show them later.
   */
  public void setDuration(int durationMillis) {
    this.originalDuration = durationMillis;
    this.roundedDuration = durationMillis / 100 * 100;
    this.selectedDuration = roundedDuration;
    if (durationBar != null && mDurationText != null) {
      durationBar.setValue(selectedDuration);
      mDurationText.setText(TimeFormatter.formatDuration(selectedDuration));
    }
  }

  public void setApplyOnRelease(boolean applyOnRelease) {
    this.applyOnRelease = applyOnRelease;
  }

  @OnClick void onClickCancel() {
    listener.onDurationSelected(originalDuration, applyOnRelease);
    if (isAdded() && getActivity() != null)
      getActivity().onBackPressed();
  }

  @OnClick void onClickDone() {
    // An unmoved selection still equals roundedDuration, so the unrounded value goes back: after
    // setDuration(2345), Done reports 2,345, not 2,300, even if the bar was dragged back to 2,300.
    listener.onDurationSelected(selectedDuration == roundedDuration ? originalDuration : selectedDuration, applyOnRelease);
    if (isAdded() && getActivity() != null)
      getActivity().onBackPressed();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mDurationText.setText(TimeFormatter.formatDuration(selectedDuration));
    // The first user move on the bar enables Done, so it cannot be pressed before a change.
    doneButton.setEnabled(false);

    // onResume calls setValue on this, and it runs after onActivityCreated in the lifecycle.
    durationBar = new SeekBarController(mPhotoDurationSeekBar, 100, 10_000);
    durationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes not made by the user's touch are ignored, so only drags alter the selection.
        if (fromUser) {
          if (!doneButton.isEnabled())
            doneButton.setEnabled(true);

          selectedDuration = progress;
          // The stored value has a floor of 100, and the text shows the stored value.
          if (selectedDuration < 100)
            selectedDuration = 100;

          mDurationText.setText(TimeFormatter.formatDuration(selectedDuration));
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // With applyOnRelease set, each release reports the current value ahead of Done or Cancel;
        // otherwise only those buttons report.
        if (applyOnRelease)
          listener.onDurationSelected(selectedDuration, applyOnRelease);
      }
    });
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      // If the cast fails, the failure is logged and rethrown with a message naming the required
      // interface.
      listener = (PhotoBarListener) activity;
    }
    catch (ClassCastException e) {
      ErrorReporter.getInstance().logException(e, PhotoBarFragment.class.getSimpleName());
      throw new ClassCastException(activity.toString()
              + " must implement PhotoBarListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_photo_bar, container, false);
    unbinder = ButterKnife.bind(this, rootView);
    // Tint the progress drawable manually on older SDKs
    if (Build.VERSION.SDK_INT < 21) {
      Drawable drawable = mPhotoDurationSeekBar.getProgressDrawable();
      drawable.setColorFilter(ContextCompat.getColor(rootView.getContext(),
              R.color.page_titlebar_background),
              PorterDuff.Mode.SRC_IN);
    }

    return rootView;
  }

  public interface PhotoBarListener {
    /**
     * Every report passes the duration together with the current applyOnRelease flag.
     */
    void onDurationSelected(int duration, boolean burstSeekBar);
  }
}
