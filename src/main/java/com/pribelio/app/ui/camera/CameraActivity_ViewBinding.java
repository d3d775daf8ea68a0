/*
 * Connects a CameraActivity to the views of its layout. The constructor looks up nineteen required
 * views by id in source and stores them in the activity's fields, and six of them also get
 * debouncing click listeners that call the matching onClick method of the activity. Buttons that
 * are both a field and a click target are found once as a plain View, type-checked with castView
 * for the field, and kept in a private field here. unbind reverses this once: it clears the
 * activity's fields, then detaches and drops the six listeners, and a second call throws.
 */
package com.pribelio.app.ui.camera;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.camera.CameraGLView;
import com.pribelio.app.ui.widget.HorizontalPicker;
import com.pribelio.app.ui.widget.MilliChronometer;
import com.pribelio.app.ui.widget.RotatingCameraUi;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class CameraActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound; null after unbind, which the guard in unbind relies on.
   */
  private CameraActivity target;

  /**
   * Private copies of the six clickable views, held only so unbind can remove their listeners.
   */
  private View gridButtonView;

  private View ghostButtonView;

  private View flashlightButtonView;

  private View toggleCameraButtonView;

  private View recordModeButtonView;

  private View cancelButtonView;

  public CameraActivity_ViewBinding(final CameraActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view is not of the given class, so
    // a layout mismatch fails at bind time with the quoted field name in the message.
    target.mCameraGlView = Utils.findRequiredViewAsType(source, R.id.camera_gl_surface_view, "field 'mCameraGlView'", CameraGLView.class);
    // These three are bound as plain View, so any view type at those ids is accepted.
    target.cameraGridView = Utils.findRequiredView(source, R.id.camera_grid_view, "field 'cameraGridView'");
    target.cameraFocusView = Utils.findRequiredView(source, R.id.camera_focus_view, "field 'cameraFocusView'");
    target.dotView = Utils.findRequiredView(source, R.id.camera_dot_image_view, "field 'dotView'");
    // The zoom slider is only stored here; this class attaches no listener to it.
    target.cameraZoomView = Utils.findRequiredViewAsType(source, R.id.camera_zoom_control, "field 'cameraZoomView'", CameraZoomControlView.class);
    target.recordButton = Utils.findRequiredViewAsType(source, R.id.camera_record_button_image_view, "field 'recordButton'", ImageView.class);
    // Looked up untyped first because the same view serves as both the field and the click target.
    view = Utils.findRequiredView(source, R.id.camera_toggle_grid_button, "field 'mIvGrid' and method 'onClickToggleGrid'");
    // castView throws if the view is not an ImageView, so the field is never set to a view of
    // another type.
    target.mIvGrid = Utils.castView(view, R.id.camera_toggle_grid_button, "field 'mIvGrid'", ImageView.class);
    gridButtonView = view;
    // Calls onClickToggleGrid without the clicked view; the debouncing listener drops clicks that
    // follow too closely.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickToggleGrid();
      }
    });
    view = Utils.findRequiredView(source, R.id.camera_toggle_ghost_button, "field 'mIvGhost' and method 'onClickToggleGhost'");
    target.mIvGhost = Utils.castView(view, R.id.camera_toggle_ghost_button, "field 'mIvGhost'", ImageView.class);
    ghostButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickToggleGhost();
      }
    });
    view = Utils.findRequiredView(source, R.id.camera_toggle_flashlight_button, "field 'flashlightImageView' and method 'onClickToggleFlashlight'");
    target.flashlightImageView = Utils.castView(view, R.id.camera_toggle_flashlight_button, "field 'flashlightImageView'", ImageView.class);
    flashlightButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickToggleFlashlight();
      }
    });
    view = Utils.findRequiredView(source, R.id.camera_toggle_camera_button, "field 'mIvToggleCamera' and method 'onClickToggleCamera'");
    target.mIvToggleCamera = Utils.castView(view, R.id.camera_toggle_camera_button, "field 'mIvToggleCamera'", ImageView.class);
    toggleCameraButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickToggleCamera();
      }
    });
    view = Utils.findRequiredView(source, R.id.camera_button_record_mode, "field 'mRecordModeButton' and method 'onClickRecordMode'");
    target.mRecordModeButton = Utils.castView(view, R.id.camera_button_record_mode, "field 'mRecordModeButton'", ImageView.class);
    recordModeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickRecordMode();
      }
    });
    view = Utils.findRequiredView(source, R.id.camera_cancel_button, "field 'cancelButton' and method 'onClickCancel'");
    // The cancel button is the one clickable view cast to TextView rather than ImageView.
    target.cancelButton = Utils.castView(view, R.id.camera_cancel_button, "field 'cancelButton'", TextView.class);
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickCancel();
      }
    });
    // The remaining views are fields only and receive no listeners.
    target.mVgRootView = Utils.findRequiredViewAsType(source, R.id.camera_root_layout, "field 'mVgRootView'", RotatingCameraUi.class);
    target.mVgPreviewMask = Utils.findRequiredViewAsType(source, R.id.camera_preview_mask_layout, "field 'mVgPreviewMask'", ViewGroup.class);
    target.mVTopMaskFrame = Utils.findRequiredView(source, R.id.camera_top_mask_frame_view, "field 'mVTopMaskFrame'");
    target.mVBottomMaskFrame = Utils.findRequiredView(source, R.id.camera_bottom_mask_frame_view, "field 'mVBottomMaskFrame'");
    target.ghostOverlayImageView = Utils.findRequiredViewAsType(source, R.id.camera_preview_mask_image_view, "field 'ghostOverlayImageView'", ImageView.class);
    target.mModePicker = Utils.findRequiredViewAsType(source, R.id.camera_record_modes_horizontal_picker_view, "field 'mModePicker'", HorizontalPicker.class);
    target.mChronometer = Utils.findRequiredViewAsType(source, R.id.camera_chronometer_view, "field 'mChronometer'", MilliChronometer.class);
  }

  @Override
  public void unbind() {
    CameraActivity target = this.target;
    // Fails on a second call because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All nineteen fields set in the constructor are cleared so the activity holds no views after
    // unbind.
    target.mCameraGlView = null;
    target.cameraGridView = null;
    target.cameraFocusView = null;
    target.dotView = null;
    target.cameraZoomView = null;
    target.recordButton = null;
    target.mIvGrid = null;
    target.mIvGhost = null;
    target.flashlightImageView = null;
    target.mIvToggleCamera = null;
    target.mRecordModeButton = null;
    target.cancelButton = null;
    target.mVgRootView = null;
    target.mVgPreviewMask = null;
    target.mVTopMaskFrame = null;
    target.mVBottomMaskFrame = null;
    target.ghostOverlayImageView = null;
    target.mModePicker = null;
    target.mChronometer = null;

    // The listeners are removed too, as each one captures the activity.
    gridButtonView.setOnClickListener(null);
    gridButtonView = null;
    ghostButtonView.setOnClickListener(null);
    ghostButtonView = null;
    flashlightButtonView.setOnClickListener(null);
    flashlightButtonView = null;
    toggleCameraButtonView.setOnClickListener(null);
    toggleCameraButtonView = null;
    recordModeButtonView.setOnClickListener(null);
    recordModeButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
