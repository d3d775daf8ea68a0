package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bumptech.glide.signature.ObjectKey;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A factory class for creating Glide {@link com.bumptech.glide.load.Key signatures} based on
 * the app version and package name. Cached resources keep their signature while the app version
 * stays the same, and get a new one when the version code changes.
 */
public final class AppVersionKeys {
    private static final ConcurrentMap<String, com.bumptech.glide.load.Key> SIGNATURES = new ConcurrentHashMap<>();

    private static String versionOf(PackageInfo info) {
        // Without package info, fall back to a random UUID so the signature is still unique.
        return null != info ? String.valueOf(info.versionCode) : UUID.randomUUID()
                .toString();
    }

    /**
     * Returns the cached signature for the app's package, creating it on first use.
     */
    public static com.bumptech.glide.load.Key getSignature(Context context) {
        final String packageName = context.getPackageName();
        com.bumptech.glide.load.Key result = SIGNATURES.get(packageName);
        if (null == result) {
            result = createSignature(context);

            final com.bumptech.glide.load.Key existing = SIGNATURES.putIfAbsent(packageName, result);
            if (null != existing) {
                result = existing;
            }
        }

        return result;
    }

    private static com.bumptech.glide.load.Key createSignature(Context context) {
        final PackageInfo info = fetchPackageInfo(context);
        final String version = versionOf(info);
        return new ObjectKey(version);
    }

    private static PackageInfo fetchPackageInfo(Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            return pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppVersionSignature", "Cannot resolve info for" + context.getPackageName(), e);
            return null;
        }
    }


}
