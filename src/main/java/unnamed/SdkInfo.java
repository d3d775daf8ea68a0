package unnamed;

/**
 * Version of the app-events SDK code that EventLogger and its helpers follow.
 */
final class SdkInfo {
    /** The facebook-core release whose app-events classes EventLogger mirrors. */
    private static final String SDK_VERSION = "5.15.3";

    private SdkInfo() {
    }

    static String getSdkVersion() {
        return SDK_VERSION;
    }
}
