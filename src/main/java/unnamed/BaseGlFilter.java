package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base of the GL filters: one shader program that draws a texture over a QuadBuffer.
 * <p>
 * Subclasses return their GLSL from getFragmentShader (and getVertexShader), always written with
 * {@code uniform sampler2D sTexture}; for a filter built with SAMPLER_EXTERNAL_OES the base turns
 * that into a samplerExternalOES. The shaders share the names aPosition, aTextureCoord,
 * uMVPMatrix, vTextureCoord and sTexture.
 * <p>
 * Life cycle, all on the GL thread: init (builds the program through onInit, which then calls
 * onAttach), setViewport / onSizeChanged / onOutputSizeChanged when the target size changes,
 * prepare and onDraw per frame, release at the end. Uniform changes from other threads go through
 * runOnDraw and are applied at the start of the next onDraw.
 */
public class BaseGlFilter {

    protected static final String NO_FILTER_VERTEX_SHADER = ""
            + "uniform mat4 uMVPMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = aTextureCoord.xy;\n"
            + "}\n";

    protected static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private static final String OES_EXTENSION = "#extension GL_OES_EGL_image_external : require\n";

    private final SamplerType samplerType;
    private final DrawTaskQueue runOnDraw = new DrawTaskQueue();
    private final ShaderProgram program = new ShaderProgram();
    private final Transform transform = new Transform();
    private final RenderState renderState = new RenderState();
    private final float[] textureMatrix = new float[16];
    private final float[] texCoordIn = new float[4];
    private final float[] texCoordOut = new float[4];
    private FloatBuffer texCoordScratch;
    private QuadBuffer quad;
    private SurfaceTexture surfaceTexture;
    private int sourceTextureId = GlUtil.NO_TEXTURE;
    private int[] targetViewport;
    private float opacity = 1.0f;
    private boolean initialized;
    private EGLContext glContext;

    /** Colour the groups clear their framebuffers with before a filter draws into them. */
    protected float[] clearColor = {0f, 0f, 0f, 1f};
    protected int outputWidth;
    protected int outputHeight;
    /** Frames drawn since init, counted by prepare. */
    protected int currentFrame;
    /** Number of frames of the clip being drawn, 0 while unknown. */
    protected int frameCount;

    public BaseGlFilter(SamplerType samplerType) {
        this.samplerType = samplerType;
        Matrix.setIdentityM(textureMatrix, 0);
    }

    public SamplerType getSamplerType() {
        return samplerType;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public FilterType getFilterType() {
        return FilterType.NORMAL;
    }

    public String getVertexShader() {
        return NO_FILTER_VERTEX_SHADER;
    }

    public String getFragmentShader() {
        return NO_FILTER_FRAGMENT_SHADER;
    }

    /**
     * The fragment shader as compiled: for an external-OES filter the sTexture sampler becomes a
     * samplerExternalOES and the extension is enabled.
     */
    protected String buildFragmentShader() {
        String source = getFragmentShader();
        if (samplerType == SamplerType.SAMPLER_EXTERNAL_OES) {
            source = OES_EXTENSION + source.replace("sampler2D sTexture;", "samplerExternalOES sTexture;");
        }
        return source;
    }

    /** The compiled program; valid after init. */
    public ShaderProgram getProgram() {
        return program;
    }

    /** The GL name of the program, for glGetUniformLocation; 0 before init. */
    public int getProgramId() {
        return program.getHandle();
    }

    public Transform getTransform() {
        return transform;
    }

    public RenderState getRenderState() {
        return renderState;
    }

    // ---- life cycle ----

    /**
     * Builds the program (through onInit) unless it is already built in the current EGL context.
     * A filter handed from the preview to an export is built again there; the GL names of the
     * other context are not touched.
     */
    public void init(Context context) {
        EGLContext current = EGL14.eglGetCurrentContext();
        if (initialized && current.equals(glContext)) {
            return;
        }
        if (glContext != null && !current.equals(glContext)) {
            sourceTextureId = GlUtil.NO_TEXTURE;
        }
        onInit(context);
    }

    /**
     * Uses the given quad for drawing, then builds the program.
     */
    public void init(Context context, QuadBuffer quadBuffer) {
        setInput(quadBuffer);
        init(context);
    }

    /**
     * Compiles and links the program, and for an external-OES filter creates the texture that a
     * SurfaceTexture can stream into (see getOutputTextureId). Ends with onAttach.
     */
    public void onInit(Context context) {
        program.load(getVertexShader(), buildFragmentShader());
        if (program.getHandle() == 0) {
            throw new IllegalStateException("Could not build the shader program of " + getName());
        }
        if (samplerType == SamplerType.SAMPLER_EXTERNAL_OES && sourceTextureId == GlUtil.NO_TEXTURE) {
            sourceTextureId = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }
        if (quad == null) {
            quad = new QuadBuffer();
        }
        currentFrame = 0;
        initialized = true;
        glContext = EGL14.eglGetCurrentContext();
        onAttach(context);
    }

    /**
     * Called at the end of onInit, once the program exists; subclasses set up their state here.
     */
    public void onAttach(Context context) {
        // Nothing to set up beyond the program for a plain filter.
    }

    public boolean isReady() {
        return initialized;
    }

    /**
     * The target size changed; the renderer calls this with the surface size.
     */
    public void setViewport(int width, int height, int rotation) {
        onSizeChanged(width, height, rotation);
    }

    /**
     * Lays the filter out for a new output size; rotation is 0 or 90 (output turned sideways).
     */
    public void onSizeChanged(int width, int height, int rotation) {
        onOutputSizeChanged(width, height, rotation);
    }

    public void onOutputSizeChanged(int width, int height, int rotation) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Called before a frame is drawn; counts the frame, unless paused (the frame count is the
     * clock of time-driven effects).
     */
    public void prepare() {
        if (!renderState.isPaused()) {
            currentFrame++;
        }
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    /**
     * The quad this filter draws when onDraw gets no vertex buffer of its own.
     */
    public void setInput(QuadBuffer quadBuffer) {
        this.quad = quadBuffer;
    }

    /**
     * The SurfaceTexture that streams into this filter's source texture; its transform matrix is
     * applied to the texture coordinates on every draw.
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    /**
     * The texture created by an external-OES filter for a SurfaceTexture to stream into; -1 for
     * a 2D filter or before init.
     */
    public int getOutputTextureId() {
        return sourceTextureId;
    }

    /**
     * The viewport to restore before drawing; a group sets it on its last filter, whose input
     * came from a framebuffer of another size.
     */
    void setTargetViewport(int[] viewport) {
        this.targetViewport = viewport;
    }

    // ---- strength, pausing and enabling ----

    /**
     * How strongly the filtered image covers what is already drawn, 0 to 1. Below 1 the draw is
     * blended with that constant alpha.
     */
    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public float getOpacity() {
        return opacity;
    }

    /** Time-driven effects freeze while paused. */
    public void pause() {
        renderState.setPaused(true);
    }

    public void resume() {
        renderState.setPaused(false);
    }

    public void enable() {
        renderState.setActive(true);
    }

    public void disable() {
        renderState.setActive(false);
    }

    /** Playback stopped: animated effects hold still. */
    public void onIdle() {
        pause();
    }

    /** Playback started: animated effects move again. */
    public void onPlay() {
        resume();
    }

    /** A transition clip is being drawn by the transition renderer; this filter stands aside. */
    public void startTransition() {
        disable();
    }

    public void endTransition() {
        enable();
    }

    /**
     * The video texture is about to be recreated: forget the SurfaceTexture and its transform.
     */
    public void reset() {
        surfaceTexture = null;
        Matrix.setIdentityM(textureMatrix, 0);
    }

    /**
     * Draws what this filter puts over the frame with the Canvas API (text, shapes); a plain
     * filter has nothing to add.
     */
    public void drawOverlay(Canvas canvas, long timestamp) {
        // A shader-only filter has no canvas overlay.
    }

    // ---- clean up ----

    /** The GL context is going away: the program must be built again on the next init. */
    public void onPause() {
        initialized = false;
    }

    /** The filter is discarded for good. */
    public void onDestroy() {
        initialized = false;
        runOnDraw.clear();
    }

    /**
     * Frees the GL objects this filter owns besides its program; subclasses add theirs.
     */
    public void releaseResources() {
        if (sourceTextureId != GlUtil.NO_TEXTURE) {
            GlUtil.deleteTexture(sourceTextureId);
            sourceTextureId = GlUtil.NO_TEXTURE;
        }
    }

    /** Frees the program and every GL object of the filter. */
    public void cleanUp() {
        releaseResources();
        program.delete();
        initialized = false;
    }

    public void release() {
        cleanUp();
        onDestroy();
    }

    // ---- drawing ----

    protected void runOnDraw(Runnable runnable) {
        runOnDraw.add(runnable);
    }

    /** Runs the queued uniform updates; the program must be in use. */
    protected void runPendingOnDrawTasks() {
        runOnDraw.runPending();
    }

    protected void setFloat(final int location, final float value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, value);
            }
        });
    }

    protected void setFloatVec2(final int location, final float[] value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, value, 0);
            }
        });
    }

    protected void setFloatVec3(final int location, final float[] value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform3fv(location, 1, value, 0);
            }
        });
    }

    protected int getTextureTarget() {
        return samplerType == SamplerType.SAMPLER_EXTERNAL_OES
                ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
    }

    /**
     * Called after the texture is bound and before the quad is drawn; subclasses bind more
     * textures or set per-draw uniforms here.
     */
    protected void onDrawArraysPre() {
        GLES20.glUniformMatrix4fv(program.getLocation("uMVPMatrix"), 1, false, transform.getMatrix(), 0);
    }

    /**
     * Draws textureId through the program over vertices (x, y, z, u, v per vertex as in
     * QuadBuffer), or over this filter's own quad when vertices is null.
     */
    public void onDraw(int textureId, FloatBuffer vertices) {
        if (!initialized) {
            return;
        }
        program.use();
        runPendingOnDrawTasks();

        if (targetViewport != null) {
            GLES20.glViewport(targetViewport[0], targetViewport[1], targetViewport[2], targetViewport[3]);
        }

        FloatBuffer buffer = vertices != null ? vertices : quad.getBuffer();
        int positionLocation = program.getLocation("aPosition");
        int texCoordLocation = program.getLocation("aTextureCoord");

        ((Buffer) buffer).position(QuadBuffer.POSITION_OFFSET);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, QuadBuffer.STRIDE_BYTES, buffer);
        GLES20.glEnableVertexAttribArray(positionLocation);

        if (surfaceTexture != null) {
            surfaceTexture.getTransformMatrix(textureMatrix);
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, transformTexCoords(buffer));
        } else {
            ((Buffer) buffer).position(QuadBuffer.TEXTURE_OFFSET);
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, QuadBuffer.STRIDE_BYTES, buffer);
        }
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        ((Buffer) buffer).position(0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getTextureTarget(), textureId);
        GLES20.glUniform1i(program.getLocation("sTexture"), 0);

        onDrawArraysPre();

        boolean blend = opacity < 1.0f;
        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendColor(0f, 0f, 0f, opacity);
            GLES20.glBlendFunc(GLES20.GL_CONSTANT_ALPHA, GLES20.GL_ONE_MINUS_CONSTANT_ALPHA);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, QuadBuffer.VERTEX_COUNT);
        if (blend) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(getTextureTarget(), 0);
    }

    /**
     * The texture coordinates of vertices multiplied by the SurfaceTexture transform, packed as
     * u, v pairs.
     */
    private FloatBuffer transformTexCoords(FloatBuffer vertices) {
        if (texCoordScratch == null) {
            texCoordScratch = ByteBuffer.allocateDirect(QuadBuffer.VERTEX_COUNT * 2 * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        for (int i = 0; i < QuadBuffer.VERTEX_COUNT; i++) {
            int base = i * QuadBuffer.FLOATS_PER_VERTEX + QuadBuffer.TEXTURE_OFFSET;
            texCoordIn[0] = vertices.get(base);
            texCoordIn[1] = vertices.get(base + 1);
            texCoordIn[2] = 0f;
            texCoordIn[3] = 1f;
            Matrix.multiplyMV(texCoordOut, 0, textureMatrix, 0, texCoordIn, 0);
            texCoordScratch.put(i * 2, texCoordOut[0]);
            texCoordScratch.put(i * 2 + 1, texCoordOut[1]);
        }
        ((Buffer) texCoordScratch).position(0);
        return texCoordScratch;
    }

    /**
     * Rotation, scale and translation of the drawn quad, combined into the uMVPMatrix.
     */
    public static class Transform {
        private final float[] matrix = new float[16];
        private float rotation;
        private float scaleX = 1f;
        private float scaleY = 1f;
        private float translateX;
        private float translateY;

        /** Degrees, counter-clockwise around the view axis. */
        public void setRotation(float degrees) {
            this.rotation = degrees;
        }

        public void setScale(float scaleX, float scaleY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }

        /** In normalized device units, -1 to 1 across the target. */
        public void setTranslation(float x, float y) {
            this.translateX = x;
            this.translateY = y;
        }

        /** Takes over the values of another transform. */
        public void set(Transform other) {
            rotation = other.rotation;
            scaleX = other.scaleX;
            scaleY = other.scaleY;
            translateX = other.translateX;
            translateY = other.translateY;
        }

        /** The quad is scaled first, then rotated, then moved. */
        public float[] getMatrix() {
            Matrix.setIdentityM(matrix, 0);
            Matrix.translateM(matrix, 0, translateX, translateY, 0f);
            Matrix.rotateM(matrix, 0, rotation, 0f, 0f, 1f);
            Matrix.scaleM(matrix, 0, scaleX, scaleY, 1f);
            return matrix;
        }
    }

    /**
     * Whether the filter is in use (enable/disable, transitions) and whether its animation is
     * paused (pause/resume, playback idle).
     */
    public static class RenderState {
        private volatile boolean active = true;
        private volatile boolean paused;

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public boolean isPaused() {
            return paused;
        }

        public void setPaused(boolean paused) {
            this.paused = paused;
        }
    }
}
