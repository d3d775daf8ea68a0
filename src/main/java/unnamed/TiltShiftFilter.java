package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Tilt-shift: keeps a region of the frame sharp and blurs the rest. The source is copied into a
 * sharp framebuffer, blurred at half size in a horizontal and a vertical Gaussian pass, and the
 * current shape (LinearShape, MirrorShape or RadialShape, per Mode) mixes sharp and blurred
 * frame onto the target. Mode NONE draws the source unchanged. While blur is disabled (during a
 * gesture) the blur passes are skipped and the shape shows the region to be blurred lightened.
 * <p>
 * The shape keeps centre, radius and angle; they carry over when the mode changes. Gesture calls
 * may come from the UI thread; they only change numbers read at the next frame.
 */
public class TiltShiftFilter extends BaseGlFilter {

    public enum Mode {
        NONE,
        LINEAR,
        MIRROR,
        RADIAL
    }

    private final LinearShape linearShape = new LinearShape();
    private final MirrorShape mirrorShape = new MirrorShape();
    private final RadialShape radialShape = new RadialShape();
    private final BlurPass horizontalBlur = new BlurPass(1f, 0f);
    private final BlurPass verticalBlur = new BlurPass(0f, 1f);
    private final Framebuffer sharpBuffer = new Framebuffer();
    private final Framebuffer blurBuffer1 = new Framebuffer();
    private final Framebuffer blurBuffer2 = new Framebuffer();
    private final QuadBuffer quad = new QuadBuffer();
    private final int[] viewport = new int[4];

    private volatile Mode mode = Mode.NONE;
    private volatile ExcludeCircleFilter shape = linearShape;
    private volatile boolean blurEnabled = true;

    public TiltShiftFilter(SamplerType samplerType) {
        super(samplerType);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        ExcludeCircleFilter next = shapeOf(mode);
        if (next != null && next != shape) {
            ExcludeCircleFilter previous = shape;
            float[] point = previous.getExcludeCirclePoint();
            next.setExcludeCircle(point[0], point[1], previous.getExcludeCircleRadius(), previous.getScale());
            shape = next;
        }
    }

    public Mode getMode() {
        return mode;
    }

    private ExcludeCircleFilter shapeOf(Mode mode) {
        switch (mode) {
            case LINEAR:
                return linearShape;
            case MIRROR:
                return mirrorShape;
            case RADIAL:
                return radialShape;
            default:
                return null;
        }
    }

    /** The shape of the current mode; for NONE the last one used. */
    public ExcludeCircleFilter getShape() {
        return shape;
    }

    /**
     * Sets the mode and its shape: centre (normalized, y from the bottom), radius (frame-height
     * units) and angle in degrees.
     */
    public void configure(Mode mode, float centerX, float centerY, float radius, float angle) {
        setMode(mode);
        shape.setExcludeCircle(centerX, centerY, radius, angle);
    }

    public void setBlurEnabled(boolean enabled) {
        this.blurEnabled = enabled;
    }

    /** Moves the centre by a drag of dx, dy pixels of the output (dy downwards). */
    public void moveCenter(float dx, float dy) {
        shape.moveExcludeCircle(dx, dy);
    }

    public void scaleRadius(float factor) {
        shape.scaleRadius(factor);
    }

    /** Turns the shape by degrees, counter-clockwise. */
    public void rotate(float degrees) {
        shape.setRadiusValue(shape.getScale() + degrees);
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);
        horizontalBlur.init(context);
        verticalBlur.init(context);
        linearShape.init(context);
        mirrorShape.init(context);
        radialShape.init(context);
    }

    @Override
    public void onOutputSizeChanged(int width, int height, int rotation) {
        super.onOutputSizeChanged(width, height, rotation);
        if (width <= 0 || height <= 0) {
            return;
        }
        sharpBuffer.setup(width, height, 1, false);
        int blurWidth = Math.max(1, width / 2);
        int blurHeight = Math.max(1, height / 2);
        blurBuffer1.setup(blurWidth, blurHeight, 1, false);
        blurBuffer2.setup(blurWidth, blurHeight, 1, false);
        horizontalBlur.onOutputSizeChanged(blurWidth, blurHeight, rotation);
        verticalBlur.onOutputSizeChanged(blurWidth, blurHeight, rotation);
        linearShape.onOutputSizeChanged(width, height, rotation);
        mirrorShape.onOutputSizeChanged(width, height, rotation);
        radialShape.onOutputSizeChanged(width, height, rotation);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertices) {
        Mode currentMode = mode;
        if (currentMode == Mode.NONE || outputWidth <= 0 || outputHeight <= 0) {
            super.onDraw(textureId, vertices);
            return;
        }
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);

        sharpBuffer.bind();
        // The fitted frame may not cover the whole buffer; the rest shows the clear colour.
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        super.onDraw(textureId, vertices);

        ExcludeCircleFilter currentShape = shape;
        boolean blur = blurEnabled;
        if (blur) {
            blurBuffer1.bind();
            horizontalBlur.onDraw(sharpBuffer.getTexture(0), quad.getBuffer());
            blurBuffer2.bind();
            verticalBlur.onDraw(blurBuffer1.getTexture(0), quad.getBuffer());
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

        currentShape.setWhiteMaskEnabled(!blur);
        currentShape.setTextureId(sharpBuffer.getTexture(0));
        currentShape.draw(blur ? blurBuffer2.getTexture(0) : sharpBuffer.getTexture(0), quad.getBuffer());
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        sharpBuffer.release();
        blurBuffer1.release();
        blurBuffer2.release();
        horizontalBlur.cleanUp();
        verticalBlur.cleanUp();
        linearShape.cleanUp();
        mirrorShape.cleanUp();
        radialShape.cleanUp();
    }

    /**
     * One direction of a 9-tap Gaussian blur; the taps are spread over 1.5 texels each, so two
     * passes at half size give a wide, soft blur.
     */
    private static class BlurPass extends BaseGlFilter {

        private static final String FRAGMENT_SHADER = ""
                + "precision mediump float;\n"
                + "varying highp vec2 vTextureCoord;\n"
                + "uniform sampler2D sTexture;\n"
                + "uniform highp vec2 texelStep;\n"
                + "void main()\n"
                + "{\n"
                + "    vec4 sum = texture2D(sTexture, vTextureCoord) * 0.2270270270;\n"
                + "    sum += texture2D(sTexture, vTextureCoord + texelStep * 1.3846153846) * 0.3162162162;\n"
                + "    sum += texture2D(sTexture, vTextureCoord - texelStep * 1.3846153846) * 0.3162162162;\n"
                + "    sum += texture2D(sTexture, vTextureCoord + texelStep * 3.2307692308) * 0.0702702703;\n"
                + "    sum += texture2D(sTexture, vTextureCoord - texelStep * 3.2307692308) * 0.0702702703;\n"
                + "    gl_FragColor = sum;\n"
                + "}\n";

        private final float directionX;
        private final float directionY;

        BlurPass(float directionX, float directionY) {
            super(SamplerType.SAMPLER_2D);
            this.directionX = directionX;
            this.directionY = directionY;
        }

        @Override
        public String getFragmentShader() {
            return FRAGMENT_SHADER;
        }

        @Override
        protected void onDrawArraysPre() {
            super.onDrawArraysPre();
            float stepX = outputWidth > 0 ? 1.5f * directionX / outputWidth : 0f;
            float stepY = outputHeight > 0 ? 1.5f * directionY / outputHeight : 0f;
            GLES20.glUniform2f(getProgram().getLocation("texelStep"), stepX, stepY);
        }
    }
}
