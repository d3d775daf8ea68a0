package com.pribelio.app.camera;

/**
 * The events of a {@link CameraRecorder} recording.
 */
public final class RecordingEvents {

    private RecordingEvents() {
    }

    public interface RecordingListener {
        /** The recording failed; error is a message for the user, or null for none. */
        void onRecordingError(String error);

        void onRecordingStarted();

        /** A file is complete at path; null when nothing usable was written. */
        void onRecordingStopped(String path);
    }
}
