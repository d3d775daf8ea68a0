package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The full-viewport quad the filters draw: four vertices in triangle-strip order, each stored as
 * x, y, z, u, v (5 floats, a stride of 20 bytes), in a direct buffer in native byte order.
 * Texture v = 0 is the bottom of the texture, as GL lays it out.
 */
public class QuadBuffer {

    public static final int FLOATS_PER_VERTEX = 5;
    public static final int STRIDE_BYTES = FLOATS_PER_VERTEX * 4;
    public static final int POSITION_OFFSET = 0;
    public static final int TEXTURE_OFFSET = 3;
    public static final int VERTEX_COUNT = 4;

    private static final float[] QUAD = {
            // x, y, z, u, v
            -1f, -1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 0f,
            -1f, 1f, 0f, 0f, 1f,
            1f, 1f, 0f, 1f, 1f,
    };

    private FloatBuffer buffer;

    public QuadBuffer() {
        create();
    }

    /**
     * (Re)fills the buffer with the full-viewport quad, dropping any texture coordinates set
     * before.
     */
    public void create() {
        if (buffer == null) {
            buffer = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        ((Buffer) buffer).clear();
        buffer.put(QUAD);
        ((Buffer) buffer).position(0);
    }

    /**
     * Replaces the texture coordinates of the four vertices; coords holds u, v per vertex in
     * strip order (8 floats), as in TextureSlot.
     */
    public void setTextureCoords(float[] coords) {
        for (int i = 0; i < VERTEX_COUNT; i++) {
            buffer.put(i * FLOATS_PER_VERTEX + TEXTURE_OFFSET, coords[i * 2]);
            buffer.put(i * FLOATS_PER_VERTEX + TEXTURE_OFFSET + 1, coords[i * 2 + 1]);
        }
    }

    public FloatBuffer getBuffer() {
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
