package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the watermark is removed from the next export. A removal holds for one export: the
 * share screen resets it after each export.
 */
public final class WatermarkPrefs {
    static final String PREFS = "watermark_prefs";
    private static final String KEY_REMOVED = "watermark_removed";

    private WatermarkPrefs() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isRemoved(Context context) {
        return preferences(context).getBoolean(KEY_REMOVED, false);
    }

    /**
     * Removes the watermark from the next export (after an unlock).
     */
    public static void setRemoved(Context context) {
        preferences(context).edit().putBoolean(KEY_REMOVED, true).apply();
    }

    /**
     * Puts the watermark back for the following exports.
     */
    public static void reset(Context context) {
        preferences(context).edit().remove(KEY_REMOVED).apply();
    }
}
