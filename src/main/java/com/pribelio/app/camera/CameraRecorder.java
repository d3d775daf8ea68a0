package com.pribelio.app.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.config.CameraProfiles;
import com.pribelio.app.entity.RecordMode;

import java.io.File;

import unnamed.CameraUtils;
import unnamed.ErrorReporter;
import unnamed.Logger;

/**
 * Records the camera of a {@link CameraGLView} with MediaRecorder into files of the output folder.
 * Video and time-lapse (2 frames a second, no sound) make one file per start and stop. Stop-Mo
 * makes one file from many short captures: the recorder is started once the camera is open
 * ({@link #beginStopMoCapture}), each hold of the record button resumes and each release pauses
 * it, until {@link #stopAndNotify} or the 10 s limit ({@link PreviewController#STOP_MO_LIMIT_MS})
 * completes the file. Square clips are recorded at the high profile and cut to a square when the
 * recordings are imported. Use it on the main thread.
 */
public class CameraRecorder {

    private static final String TAG = CameraRecorder.class.getSimpleName();

    /** Frames a second captured in time-lapse. */
    static final double TIME_LAPSE_CAPTURE_RATE = 2.0;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private CameraGLView cameraView;
    private String outputDir;
    private RecordingEvents.RecordingListener recordingListener;
    private PreviewController.PreviewListener previewListener;
    private FrameListener frameListener;
    private CameraUtils.ShutterSound shutterSound;

    private int deviceOrientation;
    private boolean square;
    private boolean highProfile;
    private RecordMode recordMode = RecordMode.VIDEO;

    private MediaRecorder mediaRecorder;
    private Camera lockedCamera;
    private String outputPath;
    private boolean recording;

    private boolean stopMo;
    private boolean stopMoStarted;
    private long stopMoCapturedMs;
    private long captureStartedAt;

    private final Runnable stopMoLimit = new Runnable() {
        @Override
        public void run() {
            if (stopMo && recording && capturedMs() >= PreviewController.STOP_MO_LIMIT_MS) {
                Logger.debug("stop-mo limit reached");
                PreviewController.PreviewListener listener = previewListener;
                finishStopMo(listener);
                if (listener != null) {
                    listener.onRestart();
                }
            }
        }
    };

    public void init(CameraGLView cameraView, String outputDir) {
        this.cameraView = cameraView;
        this.outputDir = outputDir;
    }

    public void setRecordingListener(RecordingEvents.RecordingListener recordingListener) {
        this.recordingListener = recordingListener;
    }

    /** The listener of the Stop-Mo limit (see PreviewController). */
    public void setPreviewListener(PreviewController.PreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    /** Given the preview frame at each Stop-Mo pause, as the ghost of the next capture. */
    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /** The device's orientation (0, 90, 180, 270), which sets the orientation of the next file. */
    public void setDeviceOrientation(int deviceOrientation) {
        this.deviceOrientation = deviceOrientation;
    }

    /** Whether the clips are made square (on import). */
    public void setSquare(boolean square) {
        this.square = square;
    }

    /** Leaves Stop-Mo; clips keep the camera's full frame and use the regular video profile. */
    public void startFullPreview() {
        stopMo = false;
        highProfile = false;
    }

    /** Leaves Stop-Mo; clips are recorded at the high profile so their square cut stays sharp. */
    public void startSquarePreview() {
        stopMo = false;
        highProfile = true;
    }

    /** Enters Stop-Mo with a new, empty clip; capture begins with beginStopMoCapture. */
    public void prepareStopMo() {
        stopMo = true;
        stopMoStarted = false;
        stopMoCapturedMs = 0;
    }

    /**
     * Starts (and at once pauses) the Stop-Mo file on the camera just opened; holds of the record
     * button then resume it. Needs MediaRecorder.pause (Android 7).
     */
    public void beginStopMoCapture() {
        if (!stopMo || stopMoStarted) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            reportError(R.string.camera_error_stop_mo_unsupported);
            return;
        }
        if (startRecorder(RecordMode.STOP_MO)) {
            mediaRecorder.pause();
            stopMoStarted = true;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /** Whether a start would record now: the camera is open, nothing records, Stop-Mo has room left. */
    public boolean isReadyToRecord() {
        if (cameraView == null || !cameraView.isCameraReady() || recording) {
            return false;
        }
        return !stopMo || (stopMoStarted && stopMoCapturedMs < PreviewController.STOP_MO_LIMIT_MS);
    }

    /** Whether each stop completes a file (false in Stop-Mo, whose file grows over many captures). */
    public boolean isFinalizable() {
        return !stopMo;
    }

    /** Starts recording in the mode: a new file, or, in Stop-Mo, the next capture into its file. */
    public void setRecordMode(RecordMode mode) {
        recordMode = mode;
        if (recording || mode == RecordMode.PHOTO) {
            return;
        }
        if (mode == RecordMode.STOP_MO) {
            if (!stopMoStarted || stopMoCapturedMs >= PreviewController.STOP_MO_LIMIT_MS) {
                return;
            }
            mediaRecorder.resume();
            captureStartedAt = SystemClock.elapsedRealtime();
            recording = true;
            handler.postDelayed(stopMoLimit, PreviewController.STOP_MO_LIMIT_MS - stopMoCapturedMs);
            notifyStarted();
            return;
        }
        if (startRecorder(mode)) {
            recording = true;
            playShutter();
            notifyStarted();
        }
    }

    /** Stops the recording: completes the file, or, in Stop-Mo, pauses the capture. */
    public void stop() {
        if (!recording) {
            return;
        }
        if (stopMo) {
            pauseStopMo();
            if (frameListener != null) {
                cameraView.takePicture(frameListener);
            }
            return;
        }
        recording = false;
        playShutter();
        String path = stopRecorder();
        if (recordingListener != null) {
            recordingListener.onRecordingStopped(path);
        }
    }

    /**
     * Completes a Stop-Mo file: onRecordingStopped gets its path, then the listener onComplete.
     * Returns false (and calls nothing) when no Stop-Mo file is open.
     */
    public boolean stopAndNotify(PreviewController.PreviewListener listener) {
        if (!stopMo || !stopMoStarted) {
            return false;
        }
        finishStopMo(listener);
        return true;
    }

    /** Stops whatever runs and frees the recorder. */
    public void release() {
        handler.removeCallbacks(stopMoLimit);
        recording = false;
        stopMoStarted = false;
        if (mediaRecorder != null) {
            String path = stopRecorder();
            if (path != null) {
                Logger.debug("released with file %s", path);
            }
        }
        if (shutterSound != null) {
            shutterSound.release();
            shutterSound = null;
        }
    }

    private long capturedMs() {
        return stopMoCapturedMs + (recording ? SystemClock.elapsedRealtime() - captureStartedAt : 0);
    }

    private void pauseStopMo() {
        handler.removeCallbacks(stopMoLimit);
        stopMoCapturedMs = capturedMs();
        recording = false;
        mediaRecorder.pause();
    }

    private void finishStopMo(PreviewController.PreviewListener listener) {
        if (recording) {
            pauseStopMo();
        }
        stopMoStarted = false;
        String path = stopRecorder();
        if (stopMoCapturedMs <= 0 && path != null) {
            new File(path).delete();
            path = null;
        }
        stopMoCapturedMs = 0;
        if (recordingListener != null) {
            recordingListener.onRecordingStopped(path);
        }
        if (listener != null) {
            listener.onComplete();
        }
    }

    private void notifyStarted() {
        if (recordingListener != null) {
            recordingListener.onRecordingStarted();
        }
    }

    private void reportError(int messageId) {
        recording = false;
        if (recordingListener != null) {
            Context context = cameraView != null ? cameraView.getContext() : null;
            recordingListener.onRecordingError(context != null ? context.getString(messageId) : null);
        }
    }

    private void playShutter() {
        try {
            if (shutterSound == null) {
                shutterSound = new CameraUtils.ShutterSound();
            }
            shutterSound.play();
        } catch (RuntimeException e) {
            Logger.error(e);
        }
    }

    /** The camcorder quality for the mode on this camera. */
    private int chooseQuality(RecordMode mode, int cameraId) {
        if (mode == RecordMode.TIME_LAPSE) {
            return CameraUtils.findSupportedProfileOrDefault(cameraId);
        }
        if (highProfile && square) {
            for (int quality : CameraProfiles.HIGH_PROFILES) {
                if (CamcorderProfile.hasProfile(cameraId, quality)) {
                    return quality;
                }
            }
        }
        return CameraUtils.findSupportedProfile(cameraId);
    }

    /** Prepares and starts a MediaRecorder on the camera for a new file; false (error reported) on failure. */
    private boolean startRecorder(RecordMode mode) {
        Camera camera = cameraView != null ? cameraView.getCamera() : null;
        if (camera == null) {
            reportError(R.string.camera_error_record);
            return false;
        }
        File file = CameraUtils.createMediaFile(outputDir, false);
        if (file == null) {
            reportError(R.string.camera_error_record);
            return false;
        }
        outputPath = file.getAbsolutePath();
        MediaRecorder recorder = new MediaRecorder();
        try {
            int cameraId = cameraView.getCameraId();
            CamcorderProfile profile = CamcorderProfile.get(cameraId, chooseQuality(mode, cameraId));
            camera.unlock();
            lockedCamera = camera;
            recorder.setCamera(camera);
            boolean withAudio = mode == RecordMode.VIDEO;
            if (withAudio) {
                recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            if (withAudio) {
                recorder.setProfile(profile);
            } else {
                recorder.setOutputFormat(profile.fileFormat);
                recorder.setVideoFrameRate(profile.videoFrameRate);
                recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
                recorder.setVideoEncodingBitRate(profile.videoBitRate);
                recorder.setVideoEncoder(profile.videoCodec);
            }
            if (mode == RecordMode.TIME_LAPSE) {
                recorder.setCaptureRate(TIME_LAPSE_CAPTURE_RATE);
            }
            recorder.setOutputFile(outputPath);
            recorder.setOrientationHint(cameraView.getCaptureRotation(deviceOrientation));
            recorder.prepare();
            recorder.start();
            mediaRecorder = recorder;
            Logger.debug("recording %s to %s", mode, outputPath);
            return true;
        } catch (Exception e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, TAG);
            recorder.reset();
            recorder.release();
            relockCamera();
            new File(outputPath).delete();
            outputPath = null;
            reportError(R.string.camera_error_record);
            return false;
        }
    }

    /** Stops and frees the MediaRecorder; returns the finished file, or null when it holds nothing. */
    private String stopRecorder() {
        MediaRecorder recorder = mediaRecorder;
        mediaRecorder = null;
        String path = outputPath;
        outputPath = null;
        if (recorder == null) {
            return null;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop throws when no frame was written; the file is then unusable
            Logger.error(e);
            if (path != null) {
                new File(path).delete();
            }
            path = null;
        } finally {
            recorder.reset();
            recorder.release();
            relockCamera();
        }
        return path;
    }

    private void relockCamera() {
        if (lockedCamera != null) {
            try {
                lockedCamera.lock();
            } catch (RuntimeException e) {
                Logger.error(e);
            }
            lockedCamera = null;
        }
    }
}
