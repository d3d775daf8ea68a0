package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Feeds a filter that reads 2D textures from a source of another kind. For an external-OES
 * source (a video decoder's SurfaceTexture) this filter's own pass-through program first copies
 * the frame into a framebuffer, and the wrapped filter then draws from that texture; for a 2D
 * source the texture goes to the wrapped filter directly. Everything else (type, strength,
 * pausing, overlay) is the wrapped filter's.
 */
public class ShaderSource extends BaseGlFilter {

    private final BaseGlFilter wrappedFilter;
    private final Framebuffer framebuffer = new Framebuffer();
    private final int[] viewport = new int[4];

    public ShaderSource(BaseGlFilter wrappedFilter, SamplerType sourceType) {
        super(sourceType);
        this.wrappedFilter = wrappedFilter;
    }

    public BaseGlFilter getWrappedFilter() {
        return wrappedFilter;
    }

    private boolean needsCopy() {
        return getSamplerType() != wrappedFilter.getSamplerType();
    }

    @Override
    public String getName() {
        return wrappedFilter.getName();
    }

    @Override
    public FilterType getFilterType() {
        return wrappedFilter.getFilterType();
    }

    @Override
    public Transform getTransform() {
        return wrappedFilter.getTransform();
    }

    @Override
    public RenderState getRenderState() {
        return wrappedFilter.getRenderState();
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);
        wrappedFilter.init(context);
    }

    @Override
    public boolean isReady() {
        return super.isReady() && wrappedFilter.isReady();
    }

    @Override
    public void onSizeChanged(int width, int height, int rotation) {
        super.onSizeChanged(width, height, rotation);
        if (needsCopy() && width > 0 && height > 0
                && (framebuffer.getWidth() != width || framebuffer.getHeight() != height)) {
            framebuffer.setup(width, height, 1, false);
        }
        wrappedFilter.onSizeChanged(width, height, rotation);
    }

    @Override
    public void prepare() {
        super.prepare();
        wrappedFilter.prepare();
    }

    /**
     * The 2D texture the wrapped filter reads: the framebuffer copy of the source, or the source
     * itself.
     */
    protected int copySource(int textureId, FloatBuffer vertices) {
        if (!needsCopy()) {
            return textureId;
        }
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        framebuffer.bind();
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        super.onDraw(textureId, vertices);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        return framebuffer.getTexture(0);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertices) {
        int source = copySource(textureId, vertices);
        // After a copy the texture holds the whole frame, so the wrapped filter uses its own quad.
        wrappedFilter.onDraw(source, needsCopy() ? null : vertices);
    }

    @Override
    public void drawOverlay(Canvas canvas, long timestamp) {
        wrappedFilter.drawOverlay(canvas, timestamp);
    }

    @Override
    public void setOpacity(float opacity) {
        wrappedFilter.setOpacity(opacity);
    }

    @Override
    public float getOpacity() {
        return wrappedFilter.getOpacity();
    }

    @Override
    public void pause() {
        wrappedFilter.pause();
    }

    @Override
    public void resume() {
        wrappedFilter.resume();
    }

    @Override
    public void enable() {
        wrappedFilter.enable();
    }

    @Override
    public void disable() {
        wrappedFilter.disable();
    }

    @Override
    public void onIdle() {
        wrappedFilter.onIdle();
    }

    @Override
    public void onPlay() {
        wrappedFilter.onPlay();
    }

    @Override
    public void startTransition() {
        wrappedFilter.startTransition();
    }

    @Override
    public void endTransition() {
        wrappedFilter.endTransition();
    }

    @Override
    public void setFrameCount(int frameCount) {
        super.setFrameCount(frameCount);
        wrappedFilter.setFrameCount(frameCount);
    }

    @Override
    public void onPause() {
        super.onPause();
        wrappedFilter.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        wrappedFilter.onDestroy();
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        framebuffer.release();
        wrappedFilter.cleanUp();
    }
}
