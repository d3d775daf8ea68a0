/*
 * Asks the SDK's FeatureManager about three gated features and enables each matching local feature
 * only when its callback reports true. The three checks are independent, so one feature being off
 * does not affect the others.
 */
package unnamed;

public class FacebookFeatureInitializer {
    public static void initFeatures() {
        // When the SDK is not initialized, no callback is registered and nothing is enabled.
        if (!com.facebook.FacebookSdk.isInitialized())
            return;

        // Enabling happens inside the callback, whenever the SDK completes the check, not
        // necessarily before initFeatures returns.
        com.facebook.internal.FeatureManager.checkFeature(com.facebook.internal.FeatureManager.Feature.FIRST_GATED, new com.facebook.internal.FeatureManager.Callback() {
            @Override
            public void onCompleted(boolean enabled) {
                if (enabled)
                    FirstGatedFeature.enable();
            }
        });

        com.facebook.internal.FeatureManager.checkFeature(com.facebook.internal.FeatureManager.Feature.SECOND_GATED, new com.facebook.internal.FeatureManager.Callback() {
            @Override
            public void onCompleted(boolean enabled) {
                if (enabled)
                    SecondGatedFeature.enable();
            }
        });

        com.facebook.internal.FeatureManager.checkFeature(com.facebook.internal.FeatureManager.Feature.THIRD_GATED, new com.facebook.internal.FeatureManager.Callback() {
            @Override
            public void onCompleted(boolean enabled) {
                if (enabled)
                    ThirdGatedFeature.enable();
            }
        });
    }
}
