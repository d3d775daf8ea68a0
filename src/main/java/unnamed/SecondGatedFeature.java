package unnamed;

/**
 * The second app-events sub-feature that FacebookFeatureInitializer switches on when the feature
 * manager allows it. Once on, it stays on for the life of the process.
 */
final class SecondGatedFeature {
    private static volatile boolean enabled;

    private SecondGatedFeature() {
    }

    static void enable() {
        enabled = true;
    }
}
