// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (facebook-core 5.x; the app called it under its
// obfuscated name com.facebook.e): keeps the application context and the Facebook application id.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * SDK-wide state. sdkInitialize must run before getApplicationContext.
 */
public final class FacebookSdk {
    /** Manifest meta-data that holds the application id when none is passed. */
    static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    private static volatile Context applicationContext;
    private static volatile String applicationId;

    private FacebookSdk() {
    }

    /**
     * Keeps the application context. A null applicationId is read from the manifest meta-data
     * com.facebook.sdk.ApplicationId, if the manifest has it.
     */
    public static synchronized void sdkInitialize(Context context, String applicationId) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        FacebookSdk.applicationId = applicationId != null ? applicationId : readApplicationId(appContext);
        FacebookSdk.applicationContext = appContext;
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static Context getApplicationContext() {
        Context context = applicationContext;
        if (context == null) {
            throw new IllegalStateException("The SDK has not been initialized, call FacebookSdk.sdkInitialize() first.");
        }
        return context;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    private static String readApplicationId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }
            Object value = info.metaData.get(APPLICATION_ID_PROPERTY);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
