package unnamed;

public class FacebookFeatureInitializer {
    public static void initFeatures() {
        // When i() returns false, no callback is registered and nothing is enabled.
        if (!com.facebook.e.i())
            return;

        // Each callback enables its feature only when given true; false leaves it unchanged. The
        // three registrations are independent of each other.
        com.facebook.internal.n.a(com.facebook.internal.n.d.h, new com.facebook.internal.n.c() {
            @Override
            public void a(boolean enabled) {
                if (enabled)
                    FirstGatedFeature.enable();
            }
        });

        com.facebook.internal.n.a(com.facebook.internal.n.d.g, new com.facebook.internal.n.c() {
            @Override
            public void a(boolean enabled) {
                if (enabled)
                    SecondGatedFeature.enable();
            }
        });

        com.facebook.internal.n.a(com.facebook.internal.n.d.i, new com.facebook.internal.n.c() {
            @Override
            public void a(boolean enabled) {
                if (enabled)
                    ThirdGatedFeature.enable();
            }
        });
    }
}
