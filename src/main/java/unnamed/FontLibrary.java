package unnamed;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typefaces a subtitle can use, by the index SubtitleData stores. They are the font families
 * every Android system has; index 0 is the default sans-serif and an unknown index falls back to
 * it. One instance per process, through FontLibraryHolder.
 */
public class FontLibrary {

    private static final String[] FAMILIES = {
            "sans-serif",
            "sans-serif-condensed",
            "sans-serif-light",
            "sans-serif-medium",
            "sans-serif-black",
            "serif",
            "monospace",
            "serif-monospace",
            "casual",
            "cursive",
            "sans-serif-smallcaps",
    };

    private final Typeface[] typefaces = new Typeface[FAMILIES.length];

    private FontLibrary() {
    }

    /** How many fonts there are; the indexes run from 0 to getCount() - 1. */
    public int getCount() {
        return FAMILIES.length;
    }

    /** The typeface of font index, created on first use. */
    public synchronized Typeface getTypeface(int index) {
        if (index < 0 || index >= FAMILIES.length) {
            index = 0;
        }
        if (typefaces[index] == null) {
            typefaces[index] = Typeface.create(FAMILIES[index], Typeface.NORMAL);
        }
        return typefaces[index];
    }

    public static final class FontLibraryHolder {
        private static volatile FontLibrary instance;

        private FontLibraryHolder() {
        }

        /** The context is not kept: the families come from the system. */
        public static FontLibrary getInstance(Context context) {
            if (instance == null) {
                synchronized (FontLibraryHolder.class) {
                    if (instance == null) {
                        instance = new FontLibrary();
                    }
                }
            }
            return instance;
        }
    }
}
