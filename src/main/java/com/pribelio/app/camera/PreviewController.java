package com.pribelio.app.camera;

/**
 * The Stop-Mo side of the camera preview: a Stop-Mo clip collects short captures, while the
 * record button is held, into one file of at most {@link #STOP_MO_LIMIT_MS}.
 */
public final class PreviewController {

    /** Longest Stop-Mo clip, in ms of captured time. */
    public static final long STOP_MO_LIMIT_MS = 10000;

    private PreviewController() {
    }

    /**
     * Told when a Stop-Mo file has been completed (after its onRecordingStopped), and, when the
     * limit completed it, when capture can begin again for a new file.
     */
    public interface PreviewListener {
        void onComplete();

        void onRestart();
    }
}
