/*
 * Runs the in-app camera screen, which captures video, time-lapse, stop-motion or photo clips into
 * a project or shared folder and hands them back to the calling screen as a JSON list of
 * recordings. onCreate binds the views, reads the project id and frame shape from the intent,
 * builds the CameraRecorder and wires the record button, mode picker, zoom and orientation
 * listeners. onResume then opens the preview through CameraGLView, and each reopen installs a
 * one-shot CameraPreviewListener that stores the new Camera and rebuilds zoom. Files reach the
 * list only through ensureRecording, which must run before a capture so that recordings.getLast()
 * is the group that receives the file. Done or cancel ends the screen with RESULT_OK plus the
 * JSON, or RESULT_CANCELED after clearing every recording.
 */
package com.pribelio.app.ui.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.AppConstants;
import com.pribelio.app.AppContext;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.camera.CameraGLView;
import com.pribelio.app.camera.CameraGLView.CameraPreviewListener;
import com.pribelio.app.camera.CameraRecorder;
import com.pribelio.app.camera.FrameListener;
import com.pribelio.app.camera.PreviewController;
import com.pribelio.app.camera.RecordingEvents;
import com.pribelio.app.entity.RecordMode;
import com.pribelio.app.entity.Recordings;
import com.pribelio.app.entity.Recordings.Recording;
import com.pribelio.app.ui.activity.BaseActivity;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.ui.widget.HorizontalPicker;
import com.pribelio.app.ui.widget.MilliChronometer;
import com.pribelio.app.ui.widget.RotatingCameraUi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import unnamed.BitmapUtils;
import unnamed.CameraUtils;
import unnamed.ErrorReporter;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.MediaFileUtils;
import unnamed.PermissionHelper;
import unnamed.SessionManager;
import unnamed.VideoLayout;
import unnamed.ZoomController;

/**
 * Also acts as the FrameListener that CameraGLView.takePicture and the recorder call back with a
 * ghost frame.
 */
public class CameraActivity extends BaseActivity implements FrameListener {

    /**
     * Intent extra keys written by createIntent and read in onCreate and initFromIntent.
     */
    private static final String EXTRA_PROJECT_ID = "video_id";
    private static final String EXTRA_PROJECT_ORIENTATION = "project_orientation";

    /**
     * Layer that receives touches for pinch zoom and for swiping the mode picker, see
     * setupTouchFocus.
     */
    @BindView(R.id.camera_focus_view)
    View cameraFocusView;
    @BindView(R.id.camera_grid_view)
    View cameraGridView;
    @BindView(R.id.camera_zoom_control)
    CameraZoomControlView cameraZoomView;
    @BindView(R.id.camera_cancel_button)
    TextView cancelButton;
    @BindView(R.id.camera_dot_image_view)
    View dotView;
    @BindView(R.id.camera_toggle_flashlight_button)
    ImageView flashlightImageView;
    /**
     * Shows ghostBitmap over the preview while the ghost overlay is on and the camera is idle.
     */
    @BindView(R.id.camera_preview_mask_image_view)
    ImageView ghostOverlayImageView;
    @BindView(R.id.camera_gl_surface_view)
    CameraGLView mCameraGlView;
    @BindView(R.id.camera_chronometer_view)
    MilliChronometer mChronometer;
    @BindView(R.id.camera_toggle_ghost_button)
    ImageView mIvGhost;
    @BindView(R.id.camera_toggle_grid_button)
    ImageView mIvGrid;
    @BindView(R.id.camera_toggle_camera_button)
    ImageView mIvToggleCamera;
    @BindView(R.id.camera_record_modes_horizontal_picker_view)
    HorizontalPicker mModePicker;
    @BindView(R.id.camera_button_record_mode)
    ImageView mRecordModeButton;
    @BindView(R.id.camera_bottom_mask_frame_view)
    View mVBottomMaskFrame;
    @BindView(R.id.camera_top_mask_frame_view)
    View mVTopMaskFrame;
    @BindView(R.id.camera_preview_mask_layout)
    ViewGroup mVgPreviewMask;
    @BindView(R.id.camera_root_layout)
    RotatingCameraUi mVgRootView;
    @BindView(R.id.camera_record_button_image_view)
    ImageView recordButton;

    /**
     * Device rotation in degrees, kept at 0, 90, 180 or 270 by the orientation listener. It is
     * copied into new recordings, the recorder and the photo EXIF rotation.
     */
    private int deviceOrientation;
    /**
     * Set from each onCameraOpened callback. It stays null until the first preview opens, so photo
     * and flash code check it first.
     */
    private Camera camera;
    private CameraRecorder recorder;
    private ZoomController zoomController;
    private String projectDir;
    private String outputDir;
    /**
     * The last photo or video file written. finishRecording reads its path to build the ghost
     * frame.
     */
    private File outputFile;
    private AppContext session;
    /**
     * True from a camera reopen request until onCameraOpened. toggleCamera and reopenCamera return
     * early while it is set, so reopens cannot overlap.
     */
    private boolean cameraSwitching;
    private RecordMode recordMode;
    private LayoutParams maskLayoutParams;
    private OrientationEventListener orientationEventListener;

    private boolean hasStarted;
    private boolean flashlightOn;
    private boolean ghostEnabled;
    /**
     * Last frame of the previous capture, shown as a translucent guide when ghost mode is on. It
     * is null until the first capture.
     */
    private Bitmap ghostBitmap = null;
    private Recordings recordings;
    private boolean squareFrame = true;
    /**
     * Set once any clip or photo is saved. It turns Cancel into Done and decides between finishing
     * with a result and discarding.
     */
    private boolean hasRecordedClip = false;
    private VideoLayout project;
    /**
     * Saves the JPEG bytes from Camera.takePicture and adds the file to the current recording.
     */
    private PictureCallback pictureCallback = new PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            Logger.debug("onPictureTaken ");
            // Restarts the preview first because the camera stops it after a capture. This also
            // re-enables the record button that the photo click disabled.
            restartPreviewAfterCapture();

            // A null file means the media file could not be created, so the photo is dropped and
            // no recording entry is added.
            outputFile = CameraUtils.createMediaFile(outputDir, true);
            if (outputFile == null) {
                Logger.error("Error creating media file, check storage permissions: ");
                return;
            }

            try {
                FileOutputStream fos = new FileOutputStream(outputFile);
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }

                // The EXIF orientation is written after the bytes are saved. Viewers then rotate
                // the image to match how the device was held, even though the JPEG itself is not
                // rotated.
                int captureRotation = mCameraGlView.getCaptureRotation(deviceOrientation);

                ExifInterface exifWriter = new ExifInterface(outputFile.getAbsolutePath());
                exifWriter.setAttribute("Orientation", String.valueOf(CameraUtils.rotationToExifOrientation(captureRotation)));
                exifWriter.saveAttributes();
            } catch (FileNotFoundException e) {
                Logger.error("File not found: " + e.getMessage());
                ErrorReporter.getInstance().report(e, CameraActivity.class.getSimpleName());
                return;
            } catch (IOException e) {
                Logger.error("Error accessing file: " + e.getMessage());
                ErrorReporter.getInstance().report(e, CameraActivity.class.getSimpleName());
                return;
            }

            // Only reached when writing succeeded. ensureRecording ran in takePhoto, so getLast()
            // is the recording for the current mode and frame shape.
            recordings.getLast().addFile(outputFile.toString());
            MediaFileUtils.scanFile(CameraActivity.this, outputFile.toString());
        }
    };

    /**
     * Hides or disables every control that must not change mid-capture: the mode picker, cancel,
     * frame-shape toggle and camera switch.
     */
    private void setRecordingUi() {
        recordButton.setActivated(true);

        mModePicker.setVisibility(View.INVISIBLE);
        mModePicker.setEnabled(false);

        cancelButton.setVisibility(View.INVISIBLE);
        mRecordModeButton.setVisibility(View.INVISIBLE);
        mIvToggleCamera.setEnabled(false);
        mIvToggleCamera.setAlpha(0.4f);
    }

    /**
     * Restores the controls after a capture stops. The frame-shape button stays disabled in
     * STOP_MO because that mode cannot switch shape.
     */
    private void setIdleUi() {
        recordButton.setActivated(false);

        cancelButton.setVisibility(View.VISIBLE);

        mModePicker.setVisibility(View.VISIBLE);
        mModePicker.setEnabled(true);

        mIvToggleCamera.setEnabled(true);
        mIvToggleCamera.setAlpha(1.0f);

        mRecordModeButton.setVisibility(View.VISIBLE);

        // Stop-mo keeps its own preview size, so square/full toggling is blocked while it is
        // selected.
        if (recordMode != RecordMode.STOP_MO) {
            mRecordModeButton.setAlpha(1.0f);
            mRecordModeButton.setEnabled(true);
        } else {
            mRecordModeButton.setAlpha(0.4f);
            mRecordModeButton.setEnabled(false);
        }

        if (hasRecordedClip) {
            cancelButton.setText(getString(R.string.camera_button_done));
        }
    }

    /**
     * Makes recordings.getLast() match the current mode and frame shape before a capture adds
     * files to it.
     */
    private void ensureRecording() {
        Recording last = recordings.getLast();
        // An empty trailing recording, for example one whose capture was too short, is dropped
        // first so it does not stay in the result.
        if (last != null && (last.getFileList() == null || last.getFileList().size() == 0)) {
            recordings.removeLast();
        }

        last = recordings.getLast();
        // A recording is reused while mode and shape are unchanged. For example, three VIDEO clips
        // in square frame share one recording, and switching to full frame starts a new one.
        if (last != null && recordMode == last.mode && last.isSquare == squareFrame) {
            return;
        }

        last = new Recording();
        last.isSquare = squareFrame;
        last.mode = recordMode;
        // Camera facing and device orientation are fixed when the recording is created, not per
        // file.
        last.fromFrontalCamera = mCameraGlView.isFrontCamera();
        last.deviceOrientation = deviceOrientation;

        recordings.add(last);
    }

    //region Init
    private void setupTouchFocus() {
        // Zoom gestures take priority. Other touches go to the mode picker only while idle, so the
        // picker can be swiped across the preview.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (zoomController != null && mCameraGlView.isCameraReady()) {
                    // zoomController.handleTouch returns true when it consumed the event as a zoom
                    // gesture.
                    if (zoomController.handleTouch(event, recorder.isRecording())) {
                        return true;
                    }
                }

                if (recorder != null && !recorder.isRecording()) {
                    //Pass event to camera mode picker so that it can be swiped with the finger
                    mModePicker.onTouchEvent(event);
                }

                // The event is always consumed so the focus view keeps receiving the rest of the
                // gesture.
                return true;

            }
        };

        cameraFocusView.setOnTouchListener(onTouchListener);
    }

    /**
     * Syncs the flash button state with flashlightOn and pushes the matching torch mode to the
     * camera.
     */
    private void updateFlashlight() {
        flashlightImageView.setActivated(flashlightOn);

        applyFlashMode();
    }

    /**
     * Sizes the preview mask: square mode makes it as tall as the GL view is wide, full mode uses
     * the root height. The top and bottom masks share the remaining space.
     */
    private void updatePreviewLayout() {
        mRecordModeButton.setImageResource(squareFrame ? R.drawable.record_video_toggle_square : R.drawable.record_video_toggle_portrait);

        int viewSize = squareFrame ? mCameraGlView.getWidth() : mVgRootView.getHeight();
        // Both masks get the same weight-1 params, so a LinearLayout parent splits the leftover
        // height equally between them.
        mVTopMaskFrame.setLayoutParams(maskLayoutParams);
        mVBottomMaskFrame.setLayoutParams(maskLayoutParams);
        LayoutParams previewViewLp = (LayoutParams) mVgPreviewMask.getLayoutParams();
        previewViewLp.height = viewSize;
        mVgPreviewMask.setLayoutParams(previewViewLp);
    }

    /**
     * Must run after outputDir is set, because the recorder is initialised with it.
     */
    private void initFromIntent() {
        // The extra holds a VideoLayout.Orientation ordinal. A missing extra defaults to SQUARE,
        // and any other value means full frame.
        squareFrame = getIntent().getIntExtra(EXTRA_PROJECT_ORIENTATION, VideoLayout.Orientation.SQUARE.ordinal()) == VideoLayout.Orientation.SQUARE.ordinal();

        Logger.debug("IsSquareFrame=%s", squareFrame);

        // The recorder is created before applySquareFrame and applyRecordMode, which both call
        // into it.
        initRecorder();

        applySquareFrame();
        applyRecordMode();
    }

    /**
     * Creates the recorder, its stop-mo preview listener and the recording listener that turns
     * finished recordings into files.
     */
    private void initRecorder() {
        recorder = new CameraRecorder();
        recorder.init(mCameraGlView, outputDir);
        // Stop-mo preview listener. onComplete fires when the preview controller reports the
        // stop-mo clip complete, and onRestart when it is ready for a new clip.
        stopMoListener = new PreviewController.PreviewListener() {
            @Override
            public void onComplete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sets the limit flag so stopRecording ignores the finger release that
                        // follows.
                        stopMoLimitReached = true;
                        hasRecordedClip = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setIdleUi();
                            }
                        });
                        mChronometer.stop();
                        mChronometer.reset();
                        // Marks the next stop-mo output as due to be added by addFileToRecording.
                        stopMoPending = true;

                        Toast toast = Toast.makeText(getApplicationContext(), "You have reached the 10s limit for Stop-Mo. You may begin recording a new Stop-Mo clip now.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                        // The progress dialog stays up until onRestart calls hideProgress.
                        showProgress(R.string.share_save_video);
                    }
                });
            }

            // Starts the next stop-mo session, which reopens the camera, and then removes the
            // saving dialog.
            @Override
            public void onRestart() {
                startStopMo();
                hideProgress();
            }
        };
        // Recording callbacks can arrive off the UI thread. onRecordingStopped posts its work with
        // runOnUiThread before touching views.
        recorder.setRecordingListener(new RecordingEvents.RecordingListener() {

            @Override
            public void onRecordingError(String error) {
                if (error != null) {
                    DialogHelper.showError(CameraActivity.this, error);
                }
                setIdleUi();
            }

            @Override
            public void onRecordingStarted() {
                // The chronometer is started here, when the recorder reports the start, not when
                // the button is pressed.
                Logger.error("Start Recording");
                applyFpsForMode();
            }

            @Override
            public void onRecordingStopped(final String path) {
                Logger.error("Stop Recording");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clips of 500 ms or less, or with no path, are not added. For example,
                        // 400 ms is dropped and, if the recorder is finalizable, the too-short
                        // message is shown because 400 < 1000.
                        if (path == null || mChronometer.getTimeElapsed() <= 500) {
                            if (recorder != null && recorder.isFinalizable() && mChronometer.getTimeElapsed() < 1000) {
                                DialogHelper.showMessage(CameraActivity.this, R.string.edit_message_video_is_too_short, R.string.camera_import_fail_too_short_message, null);
                            }
                        } else {
                            // A kept clip is added, becomes outputFile and enables Done before the
                            // ghost frame is built from it.
                            addFileToRecording(path);

                            outputFile = new File(path);
                            enableDone();

                            if (recorder != null) {
                                // finishRecording needs outputFile, which is set just above.
                                finishRecording();
                            }
                        }
                    }
                });
            }
        });
        Logger.debug("initCameraRecorder");
    }

    /**
     * Record-button behaviour depends on the mode: STOP_MO records while the button is held, and
     * the other modes toggle or shoot on click.
     */
    private void setupRecordButton() {
        final View.OnTouchListener holdToRecord = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                // Nothing happens until the camera is open and permissions are granted. Returning
                // false lets the button treat the touch normally.
                if (!mCameraGlView.isCameraReady() || !PermissionHelper.check(CameraActivity.this)) {
                    return false;
                }

                // Press starts and release stops, so each hold becomes one stop-mo segment.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (recorder.isReadyToRecord()) {
                        startRecording();
                    }
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (recorder.isRecording()) {
                        stopRecording();
                    }
                    return true;
                }
                return false;
            }
        };

        final OnClickListener onClickListener = new OnClickListener() {
            public void onClick(View v) {
                if (!mCameraGlView.isCameraReady() || !PermissionHelper.check(CameraActivity.this)) {
                    return;
                }

                // The button stays disabled during a photo until restartPreviewAfterCapture or an
                // error re-enables it, which blocks double taps.
                if (recordMode == RecordMode.PHOTO) {
                    recordButton.setEnabled(false);
                    // With ghost mode on, the GL view first grabs a frame and hands it to
                    // onGhostFrame, which then calls takePhoto.
                    if (ghostEnabled) {
                        mCameraGlView.takePicture(CameraActivity.this);
                    } else {
                        takePhoto();
                    }
                } else {
                    toggleRecording();
                }
            }
        };

        recordButton.setOnClickListener(onClickListener);

        // Changing mode resets the chronometer, swaps the record-button listeners and restarts the
        // preview for the new mode.
        mModePicker.setOnItemSelectedListener(new HorizontalPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                mRecordModeButton.setVisibility(View.VISIBLE);
                mRecordModeButton.setAlpha(1.0f);
                mRecordModeButton.setEnabled(true);

                // The picker position maps to a RecordMode through getByValue, matching the
                // setSelectedItem(getValue()) call in onCreate.
                RecordMode mode = RecordMode.getByValue(position);
                // Leaving STOP_MO stops its preview and reopens the camera as a normal preview.
                // That path sets the preview size back to 1280x720 in onPreviewStopped.
                if (recordMode == RecordMode.STOP_MO && recordMode != mode) {
                    recorder.stopAndNotify(null);
                    reopenCamera(false);
                }
                recordMode = mode;

                Logger.debug("onModeSelected: %s", recordMode);

                hasStarted = false;
                cameraSwitching = false;

                updateRecordButtonImage();

                mChronometer.reset();

                mChronometer.setVisibility(recordMode == RecordMode.PHOTO ? View.INVISIBLE : View.VISIBLE);

                // Only one of the two listeners stays attached, so a click never fires alongside
                // the hold gesture.
                if (recordMode == RecordMode.STOP_MO) {
                    recordButton.setOnTouchListener(holdToRecord);
                    recordButton.setOnClickListener(null);
                } else {
                    recordButton.setOnTouchListener(null);
                    recordButton.setOnClickListener(onClickListener);
                }
                applyRecordMode();
            }
        });
    }

    /**
     * If a session is pending, the app session manager gets the GL renderer once and the pending
     * flag is cleared.
     */
    private void reportProjectPreview() {
        if (session.hasPendingSession()) {
            SessionManager.getInstance().setRenderer(mCameraGlView.getRenderer());
            session.clearPendingSession();
        }
    }

    //endregion
    //region Actions
    private void discardAndExit() {
        // Stops an active capture before clearing every recording, so no clip is added after the
        // discard.
        if (recorder != null && recorder.isRecording()) {
            toggleRecording();
        }
        recordings.removeAll();
        if (recorder != null) {
            recorder.release();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Called from onPause in STOP_MO: stops the chronometer, marks output pending and stops the
     * stop-mo preview without a completion listener.
     */
    private void pauseStopMo() {
        if (recorder != null) {
            mChronometer.stop();
            mChronometer.reset();

            // Keeps stopMoPending true so that a file produced by this stop is still added by
            // addFileToRecording.
            stopMoPending = true;

            if (recorder.isRecording()) {
                stopRecording();
            }
            recorder.stopAndNotify(null);
        }
    }

    /**
     * Builds the ghost frame for the next capture, either from the saved file or from a frame the
     * recorder delivers later.
     */
    private void finishRecording() {
        if (recorder.isFinalizable()) {
            int rotation = deviceOrientation;
            boolean isFrontCamera = mCameraGlView.isFrontCamera();

            // For the back camera, 90 and 270 are swapped before loading. For example, device 90
            // loads the frame rotated by 270, while 0, 180 and any front-camera value pass through
            // unchanged.
            if (!isFrontCamera) {
                if (deviceOrientation == 90) {
                    rotation = 270;
                } else if (deviceOrientation == 270) {
                    rotation = 90;
                }
            }

            Bitmap bitmap = MediaFileUtils.loadRotatedBitmap(outputFile.getPath(), rotation);
            onGhostFrame(bitmap);
        } else {
            // When the recorder is not finalizable, it delivers the frame itself through
            // onGhostFrame.
            recorder.setFrameListener(this);
        }
    }

    /**
     * Receives the captured frame, mirrors it when needed, stores it as the ghost image and
     * continues a pending photo.
     */
    @Override
    public void onGhostFrame(Bitmap ghostFrame) {
        Logger.error("Back in camera activity");
        // The front camera is mirrored in time-lapse and full-frame video, and those frames are
        // flipped back so the overlay lines up with the preview.
        if (mCameraGlView.isFrontCamera() && (recordMode == RecordMode.TIME_LAPSE || (!squareFrame && recordMode == RecordMode.VIDEO))) {
            ghostFrame = BitmapUtils.flipHorizontal(ghostFrame);
        }
        ghostBitmap = ghostFrame;
        if (ghostEnabled) {
            setGhostOverlay(true);
        }

        // In PHOTO mode this callback came from the ghost capture started on click, so the actual
        // picture is taken now.
        if (recordMode == RecordMode.PHOTO) {
            takePhoto();
        }
    }

    /**
     * Posted to the UI thread because it is called from the picture callback.
     */
    private void restartPreviewAfterCapture() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableDone();
                // startPreview can throw when the camera has been released or is in a bad state.
                // The error is logged and reported instead of crashing.
                try {
                    camera.startPreview();
                } catch (RuntimeException e) {
                    Logger.error(e);
                    ErrorReporter.getInstance().report(e, CameraActivity.class.getSimpleName());
                }
            }
        });
    }

    /**
     * Does nothing without a saved clip. The activity then stays open and Done has no effect.
     */
    private void returnRecordingsResult() {
        if (hasRecordedClip) {
            Intent i = new Intent();
            i.putExtra("recordings", recordings.toJson());
            setResult(RESULT_OK, i);
            finish();
        }
    }

    /**
     * Tracks how the device is held and rotates the camera UI to match, without the activity
     * itself rotating.
     */
    private void setupOrientationListener() {
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Lookup of the sensor angle in 15-degree buckets, 24 entries for 0 to 359. For
                // example, 40 gives index 2 and maps to 0, 100 gives index 6 and maps to 90, and
                // 350 gives index 23 and maps to 0.
                final int[] ORIENTATIONS = {0, 0, 0,
                        90, 90, 90, 90, 90, 90,
                        180, 180, 180, 180, 180, 180,
                        270, 270, 270, 270, 270, 270,
                        0, 0, 0};

                // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device
                // lies flat, so the last orientation is kept.
                if (orientation == -1) {
                    return;
                }

                // Shadows the field, so the field is updated only after the change check.
                final int deviceOrientation = ORIENTATIONS[orientation / 15];

                // Unchanged quadrants return here, so the UI rotates only once per quadrant
                // change.
                if (CameraActivity.this.deviceOrientation == deviceOrientation) {
                    return;
                }
                CameraActivity.this.deviceOrientation = deviceOrientation;

                // This returns after the field has already been updated, so only the UI rotation
                // is skipped in this case.
                if (Math.abs(CameraActivity.this.deviceOrientation - orientation) < 5) {
                    return;
                }

                // Maps degrees to the values RotatingCameraUi.setOrientation takes: 90 goes to 3
                // and 270 goes to 1.
                switch (CameraActivity.this.deviceOrientation) {
                    case 0:
                        mVgRootView.setOrientation(0);
                        break;
                    case 90:
                        mVgRootView.setOrientation(3);
                        break;
                    case 180:
                        mVgRootView.setOrientation(2);
                        break;
                    case 270:
                        mVgRootView.setOrientation(1);
                        break;
                }
            }
        };

        // Devices without a usable sensor never enable the listener, and deviceOrientation stays
        // 0.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
    }

    /**
     * Hides the switch-camera button when the device has a camera feature but reports at most one
     * camera.
     */
    private void hideToggleIfSingleCamera() {
        if (getPackageManager().hasSystemFeature("android.hardware.camera") && Camera.getNumberOfCameras() <= 1) {
            mIvToggleCamera.setVisibility(View.INVISIBLE);
        }
    }

    private void applyScaleMode() {
        // Scale mode 1 is used for square frames and 0 for full frames. The mask is then resized
        // to match.
        mCameraGlView.setScaleMode(squareFrame ? 1 : 0);

        updatePreviewLayout();
    }

    /**
     * Slider changes are applied to the camera only once a zoom controller exists and the camera
     * is open.
     */
    private void setupZoomListener() {
        cameraZoomView.setZoomLevelChangedListener(new CameraZoomControlView.ZoomLevelListener() {
            public void onZoomLevelChanged(float zoomLevel) {
                if (zoomController != null && mCameraGlView.isCameraReady()) {
                    zoomController.setZoom(zoomLevel);
                }
            }
        });
    }

    /**
     * Asks before leaving with recorded or in-progress clips.
     */
    private void confirmCancel() {
        DialogHelper.showConfirm(this, R.string.camera_alert_record_cancel_title, R.string.no, R.string.yes, getString(R.string.camera_alert_record_cancel_message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button only closes the dialog. Any other choice discards
                        // all recordings and exits.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialog.dismiss();
                        } else {
                            discardAndExit();
                        }
                    }
                });
    }

    /**
     * Runs when the recorder reports a start. The chronometer counts at 2 for time-lapse and 30
     * otherwise.
     */
    private void applyFpsForMode() {
        if (recordMode == RecordMode.TIME_LAPSE) {
            mChronometer.setFpsSpeed(2);
        } else {
            mChronometer.setFpsSpeed(30);
        }

        // Stop-mo does not restart the chronometer per segment. prepareStopMo lets time accumulate
        // across held segments.
        if (recordMode == RecordMode.STOP_MO) {
            mChronometer.prepareStopMo();
        } else {
            mChronometer.reset();
            mChronometer.start();
        }
    }

    /**
     * Used by the hold-to-record touch path. Unlike toggleRecording, it also clears
     * stopMoLimitReached so a new stop-mo clip can be stopped again.
     */
    private void startRecording() {
        recorder.setDeviceOrientation(deviceOrientation);

        if (!hasStarted) {
            hasStarted = true;
        }

        // ensureRecording comes after setRecordMode, so the recording group matches the mode the
        // recorder was just given.
        stopMoLimitReached = false;
        setRecordingUi();
        recorder.setRecordMode(recordMode);
        Logger.debug("START");

        setGhostOverlay(false);

        ensureRecording();
    }

    /**
     * Opens the normal preview. The listener removes itself after the first camera open, so later
     * reopens install their own.
     */
    private void startPreview() {
        mCameraGlView.setCameraPreviewListener(new CameraPreviewListener() {
            @Override
            public void onCameraOpened(Camera camera, CameraInfo cameraInfo) {
                CameraActivity.this.camera = camera;
                setupCameraZoom(false);
                // Zoom is rebuilt with restore, not reset, because the camera instance changed but
                // the user's zoom should remain.
                mCameraGlView.setCameraPreviewListener(null);

                Logger.debug("startSquarePreview");
                reportProjectPreview();
                updatePreviewLayout();
            }

            @Override
            public void onPreviewStopped() {
                Logger.debug("onPreviewStopped");
            }
        });
        // onResume on the GL view opens the camera, and onCameraOpened fires afterwards.
        mCameraGlView.onResume();
        mCameraGlView.setScaleMode(1);
    }

    /**
     * True while a stop-mo output is expected. In STOP_MO, addFileToRecording adds a file only
     * while it is set, then clears it.
     */
    private boolean stopMoPending;
    /**
     * Created in initRecorder and handed to the recorder by startStopMo.
     */
    private PreviewController.PreviewListener stopMoListener;
    /**
     * Set when the stop-mo limit callback fires and cleared by startRecording. While set,
     * stopRecording does nothing.
     */
    private boolean stopMoLimitReached;

    /**
     * Stops the current capture from the hold-release path.
     */
    private void stopRecording() {
        if (stopMoLimitReached) {
            return;
        }

        // An idle recorder that is ready has nothing to stop.
        if (!recorder.isRecording() && recorder.isReadyToRecord()) {
            return;
        }

        recorder.stop();
        // Stop-mo pauses the chronometer so the next held segment continues the count, and other
        // modes stop it.
        if (recordMode == RecordMode.STOP_MO) {
            mChronometer.pause();
        } else {
            mChronometer.stop();
        }
        setIdleUi();
        Logger.debug("STOP");
    }

    /**
     * Chooses the preview for the mode and frame: time-lapse and full-frame video use the full
     * preview, STOP_MO its own session, and square video and photo the square preview.
     */
    private void applyRecordMode() {
        if (recordMode == RecordMode.TIME_LAPSE || (recordMode == RecordMode.VIDEO && !squareFrame)) {
            recorder.startFullPreview();
        } else if (recordMode == RecordMode.STOP_MO) {
            startStopMo();
        } else {
            recorder.startSquarePreview();
        }
    }

    /**
     * Prepares a stop-mo session and reopens the camera in stop-mo mode. The listener must be set
     * before the reopen so completion is reported.
     */
    private void startStopMo() {
        stopMoPending = true;
        // The preview is forced to 720x480 only when no project is open, otherwise the current
        // size is kept.
        if (!project.isOpen()) {
            mCameraGlView.setPreviewSize(720, 480);
        }
        recorder.prepareStopMo();
        recorder.setPreviewListener(stopMoListener);
        reopenCamera(true);
    }

    private void applySquareFrame() {
        recorder.setSquare(squareFrame);
    }

    /**
     * Plays a click on shutter, since sound effects are disabled on the record button in onCreate.
     */
    private final ShutterCallback shutterCallback = new ShutterCallback() {
        @Override
        public void onShutter() {
            AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    };

    /**
     * Takes a still photo if a camera is open, otherwise does nothing.
     */
    private void takePhoto() {
        if (camera != null) {
            // Called first so the picture callback adds the file to a PHOTO recording of the
            // current shape.
            ensureRecording();
            try {
                // takePicture throws RuntimeException when the camera is busy or not previewing.
                // The button is re-enabled and an error shown.
                camera.takePicture(shutterCallback, null, pictureCallback);
            } catch (RuntimeException e) {
                Logger.error(e);
                recordButton.setEnabled(true);
                DialogHelper.showError(this, R.string.camera_error_take_picture);
                ErrorReporter.getInstance().report(e, CameraActivity.class.getSimpleName());
            }
        }
    }

    /**
     * Switches between cameras by pausing the GL view. Its onPreviewStopped callback releases the
     * surface and resumes, which opens the next camera.
     */
    private void toggleCamera() {
        if (recorder.isRecording() || cameraSwitching) {
            return;
        }

        // The listener is installed before onPause so that the stop and reopen callbacks reach it.
        mCameraGlView.setCameraPreviewListener(new CameraPreviewListener() {
            @Override
            public void onCameraOpened(Camera camera, CameraInfo info) {
                CameraActivity.this.camera = camera;

                setupCameraZoom(true);
                mCameraGlView.setCameraPreviewListener(null);

                // A stop-mo session has to be restarted on the new camera.
                if (recordMode == RecordMode.STOP_MO) {
                    recorder.beginStopMoCapture();
                }
                cameraSwitching = false;

                if (CameraActivity.this.camera != null) {
                    // The flash button is shown only when the new camera supports torch mode.
                    List<String> flashModes = CameraActivity.this.camera.getParameters().getSupportedFlashModes();

                    ImageView imageView = flashlightImageView;
                    if (imageView != null) {
                        imageView.setActivated(false);
                        // The button is reset to off, but flashlightOn is not changed.
                        // updateFlashlight then sets the button back from flashlightOn.
                        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            flashlightImageView.setVisibility(View.VISIBLE);
                        } else {
                            flashlightImageView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                updateFlashlight();
            }

            @Override
            public void onPreviewStopped() {
                mCameraGlView.releaseSurface();
                mCameraGlView.onResume();
            }
        });
        // Set before onPause, so a second tap during the switch returns early.
        cameraSwitching = true;
        mCameraGlView.onPause();
        mVgRootView.reapplyOrientation();

        setGhostOverlay(false);
        hasStarted = false;
    }

    /**
     * Flips the torch state and applies it to the open camera, if any.
     */
    private void toggleFlashlight() {
        flashlightOn = !flashlightOn;
        updateFlashlight();
    }

    /**
     * The overlay is shown immediately only while idle, because captures hide it.
     */
    private void toggleGhost() {
        ghostEnabled = !ghostEnabled;
        if (ghostEnabled) {
            mIvGhost.setImageResource(R.drawable.camera_ghost_on);
            // While recording, the overlay waits until the next onGhostFrame.
            if (!recorder.isRecording()) {
                setGhostOverlay(true);
            }
        } else {
            mIvGhost.setImageResource(R.drawable.camera_ghost_off);
            setGhostOverlay(false);
        }
    }

    /**
     * Shows or hides the grid overlay and swaps the button image to match.
     */
    private void toggleGrid() {
        if (cameraGridView.getVisibility() == View.VISIBLE) {
            cameraGridView.setVisibility(View.GONE);

            mIvGrid.setImageResource(R.drawable.selector_camera_grid_off);
        } else {
            cameraGridView.setVisibility(View.VISIBLE);

            mIvGrid.setImageResource(R.drawable.selector_camera_grid_on);
        }
    }

    /**
     * Toggles a click-based capture: stops if recording, otherwise starts.
     */
    private void toggleRecording() {
        // A recorder that is not ready is also sent down the stop path, so a click while it is
        // busy acts as stop instead of starting.
        if (recorder.isRecording() || !recorder.isReadyToRecord()) {
            Logger.error("requesting preview from camera activity");

            if (recordMode == RecordMode.STOP_MO) {
                mChronometer.pause();
            } else {
                mChronometer.stop();
            }
            setIdleUi();
            recorder.stop();
            Logger.debug("STOP");
            return;
        }

        recorder.setDeviceOrientation(deviceOrientation);

        if (!hasStarted) {
            hasStarted = true;
        }

        setRecordingUi();
        recorder.setRecordMode(recordMode);
        Logger.debug("START");

        setGhostOverlay(false);

        ensureRecording();
    }

    /**
     * Changing the frame shape updates the recorder, the preview type and the scale mode and mask,
     * in that order.
     */
    private void toggleSquare() {
        this.squareFrame = !this.squareFrame;
        applySquareFrame();
        // The recorder must know the new shape before the preview is chosen, because
        // applyRecordMode checks squareFrame.
        applyRecordMode();
        applyScaleMode();
    }

    /**
     * Writes the torch setting to the open camera. Parameter errors are logged and reported
     * instead of crashing.
     */
    private void applyFlashMode() {
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                // Torch mode is used instead of a single flash, so the light stays on through the
                // preview and the recording.
                if (this.flashlightOn) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                camera.setParameters(params);
            } catch (Exception e) {
                Logger.error(e);
                ErrorReporter.getInstance().report(e, CameraActivity.class.getSimpleName());
            }
        }
    }
    //endregion

    private void enableDone() {
        // Marks that a result exists and turns Cancel into Done. It also re-enables the record
        // button after a photo.
        hasRecordedClip = true;
        recordButton.setEnabled(true);
        cancelButton.setText(getString(R.string.camera_button_done));
    }

    /**
     * The photo button image is used only on Lollipop and later. Earlier versions and other modes
     * use the stop-mo or record image.
     */
    private void updateRecordButtonImage() {
        if (recordMode == RecordMode.PHOTO && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recordButton.setImageResource(R.drawable.camera_photo_button);
        } else if (recordMode == RecordMode.STOP_MO) {
            recordButton.setImageResource(R.drawable.camera_hold_to_record_btn);
        } else {
            recordButton.setImageResource(R.drawable.camera_record_btn);
        }
    }

    /**
     * Stops any capture and waits for the recorder to finish its preview before returning the
     * recordings.
     */
    public void finishWithResult() {
        if (recorder.isRecording()) {
            toggleRecording();
        }
        // stopAndNotify returns whether a stop is under way. If it is, the result is returned from
        // onComplete.
        boolean stop = recorder.stopAndNotify(new PreviewController.PreviewListener() {
            @Override
            public void onComplete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        returnRecordingsResult();
                    }
                });
            }

            @Override
            public void onRestart() {

            }
        });
        // With nothing to stop, no callback will come, so the result is returned right away.
        if (!stop) {
            returnRecordingsResult();
        }
    }

    //region Callbacks

    @Override
    public void onBackPressed() {
        // No saved clip and no capture running means nothing would be lost, so back behaves like
        // Cancel without asking.
        if (!hasRecordedClip && (recorder == null || !recorder.isRecording())) {
            onClickCancel();
        } else {
            confirmCancel();
        }
    }

    /**
     * Doubles as Done once a clip exists.
     */
    @OnClick
    public void onClickCancel() {
        // Done returns the recordings with RESULT_OK, and Cancel discards everything and returns
        // RESULT_CANCELED.
        if (hasRecordedClip) {
            Logger.debug("toggleDone");
            finishWithResult();
        } else {
            Logger.debug("toggleCancel");
            discardAndExit();
        }
    }

    /**
     * Toggles between square and full frame.
     */
    @OnClick
    public void onClickRecordMode() {
        Logger.debug("toggleSquarePreview");
        toggleSquare();
    }

    @OnClick
    public void onClickToggleCamera() {
        Logger.debug("toggleCamera");
        toggleCamera();
    }

    @OnClick
    public void onClickToggleFlashlight() {
        Logger.debug("toggleFlashlight");
        toggleFlashlight();
    }

    @OnClick
    public void onClickToggleGhost() {
        Logger.debug("toggleGhostMode");
        toggleGhost();
    }

    @OnClick
    public void onClickToggleGrid() {
        toggleGrid();
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ButterKnife.bind must run after setContentView, otherwise the @BindView fields stay
        // unset.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        ButterKnife.bind(this);

        Logger.debug("Open Camera page");

        // Keeps the screen on while the camera is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Used by startStopMo to check whether a project is open.
        project = VideoLayout.getInstance();

        session = VideoshopApp.from(this).getAppContext();

        recordButton.setSoundEffectsEnabled(false);

        // A weight of 1 with a small height lets the top and bottom masks share the remaining
        // space equally.
        maskLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        maskLayoutParams.height = 1;
        maskLayoutParams.weight = 1;

        recordings = new Recordings();
        recordMode = RecordMode.VIDEO;
        mModePicker.setSelectedItem(recordMode.getValue());

        // Without a project id the error is shown and setup stops. outputDir, the recorder and the
        // listeners are then not created.
        int projectId = getIntent().getIntExtra(EXTRA_PROJECT_ID, -1);
        if (projectId == -1) {
            DialogHelper.showMessage(mVgRootView.getContext(), R.string.msg_project_is_corrupted, null);
            return;
        }

        projectDir = FileUtils.getVideoPath(projectId);
        // Captures go to the shared gallery folder when the save-to-gallery setting is on,
        // otherwise to the project folder. addFileToRecording compares these two paths.
        outputDir = session.getSaveToGallery() ? AppConstants.SHARED_OUTPUT_DIR : projectDir;

        // initFromIntent must come before setupRecordButton and setupTouchFocus, whose listeners
        // use the recorder.
        setupOrientationListener();
        initFromIntent();
        setupRecordButton();
        setupTouchFocus();
        hideToggleIfSingleCamera();
        setupZoomListener();
    }

    @Override
    protected void onDestroy() {
        // Stops sensor updates and releases the recorder. Setting the recorder to null makes later
        // null checks skip it.
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        super.onDestroy();
    }

    //endregion
    //region Activity life cycle
    @Override
    protected void onPause() {
        super.onPause();
        // The torch is turned off when leaving. Only the UI and flag are reset, because the camera
        // is paused below.
        if (flashlightImageView.isActivated()) {
            flashlightImageView.setActivated(false);
            flashlightOn = false;
        }

        // Stop-mo gets its own pause path so the partial clip and chronometer are handled. Other
        // modes just stop an active recording.
        if (recordMode == RecordMode.STOP_MO) {
            pauseStopMo();
        } else if (recorder != null && recorder.isRecording()) {
            toggleRecording();
        }

        // Pausing the GL view releases the camera. onResume reopens it.
        mCameraGlView.onPause();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // A restore failure is logged and reported instead of crashing the screen.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (RuntimeException e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, CameraActivity.class.getSimpleName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume rechecks permissions and reopens the preview, because onPause released the
        // camera.
        onCameraAvailable(PermissionHelper.check(this));

        SessionManager.getInstance().trackScreen(this, "Camera");
    }

    /**
     * Adds a finished recorder output to the current recording and, for the gallery folder, to the
     * media store.
     */
    private void addFileToRecording(String path) {
        Logger.debug("elapsed_time=%d", mChronometer.getTimeElapsed());
        Recording recording = recordings.getLast();
        // Time-lapse outputs under 50 ms on the chronometer are skipped. In STOP_MO, a file is
        // added only when stopMoPending is set.
        if (recording != null && (recordMode != RecordMode.TIME_LAPSE || mChronometer.getTimeElapsed() >= 50) && (stopMoPending || recordMode != RecordMode.STOP_MO)) {
            recording.addFile(path);

            // Cleared after adding, so at most one stop-mo file is taken per pending mark.
            stopMoPending = false;

            // Files captured to the shared folder are also passed to the media store.
            if (!outputDir.equals(projectDir)) {
                MediaFileUtils.scanFile(this, path);
            }
        }
    }

    /**
     * Convenience method to set up the zoom controller
     */
    private void setupCameraZoom(boolean resetZoom) {
        // A new controller is built for each camera open, sized to the current GL view, and its
        // changes are mirrored to the slider.
        zoomController = new ZoomController(this, camera, mCameraGlView.getWidth(), mCameraGlView.getHeight(), mCameraGlView.getRenderer());
        zoomController.setZoomListener(new ZoomController.ZoomListener() {
            @Override
            public void onZoomChanged(final float zoomProgress) {
                cameraZoomView.setZoomLevel(zoomProgress);
            }
        });

        // True after switching cameras, where the slider goes back to 0. Other reopens reapply the
        // slider's current level to the new camera.
        if (resetZoom) {
            // Reset camera zoom level
            cameraZoomView.setZoomLevel(0f);
        } else {
            // Restore camera zoom level
            zoomController.setZoom(cameraZoomView.getCurrentZoomLevel());
        }
    }

    /**
     * Convenience method to set some generic components that depend on the permission
     *
     * @param isCameraPermissionGrant {@code true} if permission is granted {@code false} otherwise
     */
    private void onCameraAvailable(final boolean isCameraPermissionGrant) {
        // Controls follow the permission result, so capture stays disabled without permission.
        mModePicker.setEnabled(isCameraPermissionGrant);
        recordButton.setEnabled(isCameraPermissionGrant);
        mIvToggleCamera.setEnabled(isCameraPermissionGrant);

        // STOP_MO opens its own camera session, and other modes use the normal preview. The scale
        // mode is applied in both cases.
        if (isCameraPermissionGrant) {
            if (recordMode == RecordMode.STOP_MO) {
                startStopMo();
            } else {
                startPreview();
            }

            applyScaleMode();
        }
    }

    /**
     * Shows ghostBitmap center-cropped over the preview, or clears it.
     */
    private void setGhostOverlay(boolean enabled) {
        if (enabled) {
            ghostOverlayImageView.setImageBitmap(ghostBitmap);
            ghostOverlayImageView.setScaleType(ScaleType.CENTER_CROP);
        } else {
            ghostOverlayImageView.setImageBitmap(null);
        }
    }

    /**
     * Reopens the camera, either for a stop-mo session or back to a normal 1280x720 preview.
     */
    private void reopenCamera(final boolean isStopMoPreview) {
        // Reopening is skipped mid-capture or during a camera switch, so only one reopen is in
        // flight.
        if (recorder.isRecording() || cameraSwitching) {
            return;
        }

        // The button stays disabled until onCameraOpened, so a capture cannot start on a closing
        // camera.
        recordButton.setEnabled(false);

        CameraPreviewListener cameraPreviewListener = new CameraPreviewListener() {
            @Override
            public void onCameraOpened(final Camera camera, CameraInfo info) {
                CameraActivity.this.camera = camera;

                setupCameraZoom(false);
                mCameraGlView.setCameraPreviewListener(null);

                // A stop-mo reopen restarts the recorder's frame capture on the new camera.
                if (isStopMoPreview) {
                    recorder.beginStopMoCapture();
                }

                cameraSwitching = false;
                recordButton.setEnabled(true);

                applyFlashMode();
            }

            @Override
            public void onPreviewStopped() {
                // A normal reopen restores the 1280x720 preview size before resuming.
                if (!isStopMoPreview) {
                    mCameraGlView.setPreviewSize(1280, 720);
                }
                mCameraGlView.onResume();
            }
        };

        // Set before pausing so that the stop and reopen callbacks reach this listener.
        mCameraGlView.setCameraPreviewListener(cameraPreviewListener);
        cameraSwitching = true;
        // If no camera is open yet there is nothing to pause, so the stop callback is called
        // directly to open the camera.
        if (isStopMoPreview && !mCameraGlView.isCameraReady()) {
            cameraPreviewListener.onPreviewStopped();
        } else {
            mCameraGlView.onPause();
        }

        // Reapplied so the rotated controls match the current device orientation after the reopen.
        mVgRootView.reapplyOrientation();

        hasStarted = false;
    }

    /**
     * Builds the launch intent. projectOrientation is a VideoLayout.Orientation ordinal, compared
     * with SQUARE in initFromIntent.
     */
    public static Intent createIntent(final Context context, final int projectId, final int projectOrientation) {
        final Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra(EXTRA_PROJECT_ID, projectId);
        intent.putExtra(EXTRA_PROJECT_ORIENTATION, projectOrientation);
        return intent;
    }
}
