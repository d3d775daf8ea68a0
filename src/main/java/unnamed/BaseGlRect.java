package unnamed;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A textured rectangle drawn as a four-vertex triangle strip: positions x, y from -1 to 1 (two
 * floats per vertex), texture coordinates for a bitmap texture (v = 0 at the bitmap's top row).
 * The model matrix places the rectangle; GL work queued with runOnDraw runs at the next draw.
 */
public class BaseGlRect {

    /** Vertices of the strip: bottom-left, bottom-right, top-left, top-right. */
    protected static final int vertexCount = 4;

    private static final float[] POSITIONS = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f,
    };

    private static final float[] TEXTURE_COORDS = {
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f,
    };

    /** Placement of the rectangle; starts as identity. */
    protected final float[] modelMatrix = new float[16];

    private final DrawTaskQueue runOnDraw = new DrawTaskQueue();

    public BaseGlRect() {
        Matrix.setIdentityM(modelMatrix, 0);
    }

    /** A direct buffer with the strip's positions. */
    protected static FloatBuffer createVertexBuffer() {
        return createBuffer(POSITIONS);
    }

    /** A direct buffer with the default texture coordinates. */
    protected static FloatBuffer createTexCoordBuffer() {
        return createBuffer(TEXTURE_COORDS);
    }

    private static FloatBuffer createBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }

    protected void runOnDraw(Runnable runnable) {
        runOnDraw.add(runnable);
    }

    protected void runPendingOnDrawTasks() {
        runOnDraw.runPending();
    }
}
