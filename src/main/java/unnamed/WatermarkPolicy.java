package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Whether this build puts a watermark on exports at all. A build without one declares the
 * application meta-data {@link #META_WATERMARK_FREE} as true in its manifest; the watermark
 * settings are then hidden.
 */
public final class WatermarkPolicy {
    static final String META_WATERMARK_FREE = "com.pribelio.app.WATERMARK_FREE";

    private WatermarkPolicy() {
    }

    /**
     * True when the manifest marks the build watermark-free; false when it does not or cannot be
     * read.
     */
    public static boolean isWatermarkFree(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData != null && metaData.getBoolean(META_WATERMARK_FREE, false);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e);
            return false;
        }
    }
}
