package unnamed;

import android.content.Context;

import java.io.File;

/**
 * The colour filters of the player and the export. The ordinal is handed to the filter shader as
 * uFilterType (see FilterTextureRect): keep the order of the constants.
 */
public enum FilterType {
    NORMAL(false, null),
    /** Black and white (saturation). */
    BW(false, null),
    /** Gamma. */
    LUMI(false, null),
    /** Contrast. */
    TUMBO(false, null),
    /** Colour adjustment. */
    PERCI(false, null),
    CRIMZ(true, null),
    BLOOP(true, null),
    INTENSE(true, null),
    VHS(false, null);

    private final boolean lookupTexture;
    /** File name of the clip played over the video, in the app's "overlays" folder; null for none. */
    private final String overlayFile;

    FilterType(boolean lookupTexture, String overlayFile) {
        this.lookupTexture = lookupTexture;
        this.overlayFile = overlayFile;
    }

    /** Whether the filter maps colours through a lookup image (loaded by FilterTextureRect). */
    public boolean hasLookupTexture() {
        return lookupTexture;
    }

    /** Whether a clip is played over the video with this filter. */
    public boolean hasOverlay() {
        return overlayFile != null;
    }

    /** The path of the overlay clip; only for a filter that {@link #hasOverlay() has one}. */
    public String getOverlaySource(Context context) {
        if (overlayFile == null) {
            throw new IllegalStateException(name() + " has no overlay");
        }
        return new File(new File(context.getFilesDir(), "overlays"), overlayFile).getAbsolutePath();
    }
}
