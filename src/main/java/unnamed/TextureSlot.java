package unnamed;

/**
 * Texture coordinates for the four vertices of a QuadBuffer (u, v per vertex, strip order
 * bottom-left, bottom-right, top-left, top-right).
 */
public final class TextureSlot {

    /** The texture as it is. */
    public static final float[] TEXTURE_COORDS = {
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f,
    };

    /** Upside down: v runs from top to bottom, as for a bitmap uploaded row 0 first. */
    public static final float[] FLIPPED_TEXTURE_COORDS = {
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f,
    };

    /** Left and right swapped. */
    public static final float[] MIRRORED_TEXTURE_COORDS = {
            1f, 0f,
            0f, 0f,
            1f, 1f,
            0f, 1f,
    };

    private TextureSlot() {
    }
}
