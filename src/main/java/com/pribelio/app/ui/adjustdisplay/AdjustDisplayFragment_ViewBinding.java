/*
 * Connects an AdjustDisplayFragment to the views of its layout and routes their clicks back to it,
 * then undoes both links on unbind. The constructor looks up each required view by id in source,
 * writes six of them into the fragment's fields and attaches debouncing click listeners to eight
 * views. Six of those listeners call onFilterClicked with the clicked view, so the fragment must
 * tell the filters apart by that view. Each clicked view is also kept in a private field here so
 * that unbind, which may run only once per binding, can detach its listener.
 */
package com.pribelio.app.ui.adjustdisplay;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AdjustDisplayFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound; set to null by unbind, which is how a second unbind call is detected.
   */
  private AdjustDisplayFragment target;

  /**
   * Kept only so unbind can remove the listener; the same holds for the other button view fields
   * below, including those the fragment never receives.
   */
  private View brightnessButtonView;

  private View doneButtonView;

  private View cancelButtonView;

  private View contrastButtonView;

  private View hueButtonView;

  private View saturationButtonView;

  private View vibranceButtonView;

  private View shadowButtonView;

  public AdjustDisplayFragment_ViewBinding(final AdjustDisplayFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing from source, and the quoted text names the field or
    // method in the message, so a layout lacking any of these views fails here rather than later
    // with a null.
    target.mRootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'mRootView'", ViewGroup.class);
    target.adViewGroup = Utils.findRequiredViewAsType(source, R.id.adjust_display_timeline_placeholder, "field 'adViewGroup'", ViewGroup.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.sbAdjustDisplayVolume, "field 'mSeekBar'", SeekBar.class);
    // The brightness view is both stored on the fragment and wired to onFilterClicked, unlike the
    // other five filter views, which get only the listener.
    view = Utils.findRequiredView(source, R.id.llAdjustDisplayBrightness, "field 'brightnessButton' and method 'onFilterClicked'");
    target.brightnessButton = view;
    brightnessButtonView = view;
    // The debouncing listener drops clicks that follow one another too quickly, so a double tap
    // reaches the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onFilterClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_subscreen_done_button, "field 'doneButton' and method 'onClickDone'");
    target.doneButton = view;
    doneButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickDone();
      }
    });
    target.strengthTextView = Utils.findRequiredViewAsType(source, R.id.adjust_video_filter_strength_text_view, "field 'strengthTextView'", TextView.class);
    // Cancel has no fragment field; only its listener is bound.
    view = Utils.findRequiredView(source, R.id.edit_subscreen_cancel_button, "method 'onClickCancel'");
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.llAdjustDisplayContrast, "method 'onFilterClicked'");
    contrastButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onFilterClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.llAdjustDisplayHue, "method 'onFilterClicked'");
    hueButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onFilterClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.llAdjustDisplaySaturation, "method 'onFilterClicked'");
    saturationButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onFilterClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.llAdjustDisplayVibrance, "method 'onFilterClicked'");
    vibranceButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onFilterClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.llAdjustDisplayShadow, "method 'onFilterClicked'");
    shadowButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onFilterClicked(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    AdjustDisplayFragment target = this.target;
    // A second call finds target already cleared by the first and fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears every fragment field the constructor set, so the fragment keeps no references to
    // views of this layout.
    target.mRootView = null;
    target.adViewGroup = null;
    target.mSeekBar = null;
    target.brightnessButton = null;
    target.doneButton = null;
    target.strengthTextView = null;

    // Listeners are removed as well, since each anonymous listener holds the fragment through
    // target.
    brightnessButtonView.setOnClickListener(null);
    brightnessButtonView = null;
    doneButtonView.setOnClickListener(null);
    doneButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    contrastButtonView.setOnClickListener(null);
    contrastButtonView = null;
    hueButtonView.setOnClickListener(null);
    hueButtonView = null;
    saturationButtonView.setOnClickListener(null);
    saturationButtonView = null;
    vibranceButtonView.setOnClickListener(null);
    vibranceButtonView = null;
    shadowButtonView.setOnClickListener(null);
    shadowButtonView = null;
  }
}
