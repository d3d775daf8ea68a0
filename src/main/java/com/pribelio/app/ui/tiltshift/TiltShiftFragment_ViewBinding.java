/*
 * Wires a TiltShiftFragment's views and click handlers from an inflated layout and later undoes
 * that wiring. The constructor looks up each required view by id, stores some of them in the
 * fragment's fields, and attaches debounced click listeners that call back into the fragment. The
 * button views are also kept here so that unbind can detach their listeners. Construct it once per
 * inflated view and call unbind once, because a second call throws.
 */
package com.pribelio.app.ui.tiltshift;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TiltShiftFragment_ViewBinding implements Unbinder {
  private TiltShiftFragment target;

  private View doneButton;

  private View noneButton;

  private View cancelButton;

  private View radialButton;

  private View linearButton;

  private View mirrorButton;

  public TiltShiftFragment_ViewBinding(final TiltShiftFragment target, View source) {
    this.target = target;

    View view;
    // The findRequired lookups throw if the id is missing, so a layout that lacks any of these
    // views fails here instead of with a later NullPointerException.
    target.mRootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'mRootView'", ViewGroup.class);
    target.adViewGroup = Utils.findRequiredViewAsType(source, R.id.tilt_shift_timeline_placeholder, "field 'adViewGroup'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.edit_subscreen_done_button, "field 'mSubmitButton' and method 'onClickSubmit'");
    target.mSubmitButton = view;
    doneButton = view;
    // DebouncingOnClickListener ignores repeat clicks delivered in quick succession, so a fast
    // double tap calls onClickSubmit only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSubmit();
      }
    });
    // The none button fills mActiveFilterView and also calls onFilterClicked, as the radial,
    // linear and mirror buttons do. The handler must tell these buttons apart by the view it is
    // passed.
    view = Utils.findRequiredView(source, R.id.tilt_shift_none_button, "field 'mActiveFilterView' and method 'onFilterClicked'");
    target.mActiveFilterView = view;
    noneButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClicked(v);
      }
    });
    target.tiltContourView = Utils.findRequiredViewAsType(source, R.id.tilt_shift_contour_view, "field 'tiltContourView'", TiltContourView.class);
    view = Utils.findRequiredView(source, R.id.edit_subscreen_cancel_button, "method 'onClickCancel'");
    cancelButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.tilt_shift_radial_button, "method 'onFilterClicked'");
    radialButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tilt_shift_linear_button, "method 'onFilterClicked'");
    linearButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tilt_shift_mirror_button, "method 'onFilterClicked'");
    mirrorButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFilterClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    TiltShiftFragment target = this.target;
    // Clearing target first makes a second unbind fail fast with IllegalStateException instead of
    // touching fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
    target.adViewGroup = null;
    target.mSubmitButton = null;
    target.mActiveFilterView = null;
    target.tiltContourView = null;

    // Each anonymous listener captures the fragment, so removing the listeners drops the buttons'
    // references to it.
    doneButton.setOnClickListener(null);
    doneButton = null;
    noneButton.setOnClickListener(null);
    noneButton = null;
    cancelButton.setOnClickListener(null);
    cancelButton = null;
    radialButton.setOnClickListener(null);
    radialButton = null;
    linearButton.setOnClickListener(null);
    linearButton = null;
    mirrorButton.setOnClickListener(null);
    mirrorButton = null;
  }
}
