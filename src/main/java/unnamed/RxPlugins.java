package unnamed;

import android.util.Log;

/**
 * Global points that the schedulers and streams pass through.
 */
public final class RxPlugins {

    private static final String TAG = "RxPlugins";

    private RxPlugins() {
    }

    /**
     * Called with every task a scheduler is given, before it is scheduled. No hook is installed,
     * so the task is checked and returned as it is.
     */
    public static Runnable onSchedule(Runnable run) {
        return ObjectHelper.requireNonNull(run, "run is null");
    }

    /**
     * Takes an error that no observer can receive any more: one signalled after the stream was
     * disposed or had already ended, one from a subscription made without an error callback, or one
     * thrown by a scheduled task. It is logged.
     */
    public static void onError(Throwable error) {
        if (error == null) {
            error = new NullPointerException("onError called with null");
        }
        Log.e(TAG, "Undeliverable error", error);
    }
}
