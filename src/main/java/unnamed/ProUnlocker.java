package unnamed;

import android.app.Activity;

/**
 * Unlocks Pro through a purchase.
 */
public interface ProUnlocker {

    /**
     * The outcome of one unlock attempt.
     */
    interface Callback {
        void onResult(boolean success);
    }

    /**
     * Told whenever this unlocker has unlocked Pro.
     */
    interface Listener {
        void onProUnlocked();
    }

    /**
     * Sets the listener, or clears it with null.
     */
    void setListener(Listener listener);

    /**
     * Starts the purchase from the activity; the callback gets its outcome on the main thread.
     */
    void unlock(Activity activity, Callback callback);

    /**
     * Ends the store connection; later unlocks do nothing.
     */
    void release();
}
