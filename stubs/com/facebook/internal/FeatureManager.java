// Stand-in for the Facebook SDK's com.facebook.internal.FeatureManager (facebook-core 5.x; the app called it under
// its obfuscated names com.facebook.internal.n, n.c for Callback and n.d for Feature). The real one asks Facebook's
// gatekeeper server; this one has no server and answers each feature's built-in default.
package com.facebook.internal;

/**
 * Tells whether an SDK feature is switched on.
 */
public final class FeatureManager {

    /** The app-events sub-features that the app checks (the SDK's obfuscated constants h, g and i). */
    public enum Feature {
        FIRST_GATED(true),
        SECOND_GATED(true),
        THIRD_GATED(true);

        private final boolean enabledByDefault;

        Feature(boolean enabledByDefault) {
            this.enabledByDefault = enabledByDefault;
        }
    }

    /** Receives the answer of checkFeature. */
    public interface Callback {
        void onCompleted(boolean enabled);
    }

    private FeatureManager() {
    }

    /**
     * Calls back at once, on the calling thread, with the feature's default.
     */
    public static void checkFeature(Feature feature, Callback callback) {
        callback.onCompleted(feature.enabledByDefault);
    }
}
