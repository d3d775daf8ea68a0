package unnamed;

/**
 * The third app-events sub-feature that FacebookFeatureInitializer switches on when the feature
 * manager allows it. Once on, it stays on for the life of the process.
 */
final class ThirdGatedFeature {
    private static volatile boolean enabled;

    private ThirdGatedFeature() {
    }

    static void enable() {
        enabled = true;
    }
}
