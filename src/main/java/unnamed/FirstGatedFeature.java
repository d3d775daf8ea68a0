package unnamed;

/**
 * The first app-events sub-feature that FacebookFeatureInitializer switches on when the feature
 * manager allows it. Once on, it stays on for the life of the process.
 */
final class FirstGatedFeature {
    private static volatile boolean enabled;

    private FirstGatedFeature() {
    }

    static void enable() {
        enabled = true;
    }
}
