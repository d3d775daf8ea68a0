/*
 * Caches Typefaces loaded from app assets, keyed by asset path, in one static table. A failed load
 * is logged and reported, then null is returned without storing anything, so the next call for
 * that path tries again.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {
    private final static Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    private TypefaceCache() {
    }

    public static Typeface loadTypeface(Context context, String path) {
        // Holding the table's lock across both the containsKey check and the load means each path
        // is created from assets at most once, even under concurrent calls.
        synchronized (typefaceCache) {
            if (!typefaceCache.containsKey(path)) {
                try {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), path);
                    typefaceCache.put(path, typeface);
                } catch (Exception e) {
                    Logger.debug("Could not get typeface '" + path + "' because " + e.getMessage());
                    ErrorReporter.getInstance().report(e, TypefaceCache.class.getSimpleName());
                    return null;
                }
            }
            return typefaceCache.get(path);
        }
    }
}
