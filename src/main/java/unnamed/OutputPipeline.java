package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.pribelio.app.entity.VideoProject;

/**
 * The drawing side of a transcode. A video decoder renders into {@link #getInputSurface()}; each
 * decoded frame is latched ({@link #awaitNewImage()}) and drawn ({@link #drawImage(long)}) into the EGL
 * surface current on this thread (the encoder's input), through the project's filter with the clip's
 * placement ({@link #getRenderer()}), and under the overlay: the theme's intro title and what the
 * filter draws with the Canvas API. Create and use it on the thread whose EGL context is current.
 */
public class OutputPipeline {

    private final Context context;
    private final VideoProject project;
    private final BaseGlFilter filter;
    private final VideoSettings theme;
    private final float fillScale;
    private final FrameRenderer renderer = new FrameRenderer();
    /** Whether the filter draws anything with the Canvas API (overrides BaseGlFilter.drawOverlay). */
    private final boolean filterDrawsOverlay;

    private int videoTexture;
    private boolean ownVideoTexture;
    private final DecoderSurface decoderSurface;

    private ProjectOverlay themeOverlay;
    private BaseGlFilter overlayFilter;
    private Bitmap overlayBitmap;
    private Canvas overlayCanvas;
    private int overlayTexture = GlUtil.NO_TEXTURE;

    /**
     * @param filter     the project's filter; an external-OES filter reads the decoder's texture directly
     * @param theme      the video theme, whose intro title is drawn over the first seconds
     * @param outWidth   width of the encoded frame
     * @param outHeight  height of the encoded frame
     * @param rotation   0, or 90 when the frames are encoded sideways (portrait output)
     * @param fillScale  how much the picture is enlarged over the fitted size
     */
    public OutputPipeline(Context context, VideoProject project, BaseGlFilter filter, VideoSettings theme,
                          int outWidth, int outHeight, int rotation, float fillScale) {
        this.context = context;
        this.project = project;
        this.filter = filter;
        this.theme = theme != null ? theme : VideoSettings.NONE;
        this.fillScale = fillScale;
        renderer.setOutputSize(outWidth, outHeight);
        filterDrawsOverlay = overridesDrawOverlay(filter);

        filter.init(context);
        filter.setViewport(outWidth, outHeight, rotation);
        videoTexture = filter.getOutputTextureId();
        if (videoTexture == GlUtil.NO_TEXTURE) {
            // a 2D filter or group passes the texture on to its first (external) stage
            videoTexture = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            ownVideoTexture = true;
        }

        decoderSurface = new DecoderSurface(videoTexture, "OutputPipeline");
        filter.setSurfaceTexture(decoderSurface.getSurfaceTexture());
    }

    /** The surface the video decoder renders into. */
    public Surface getInputSurface() {
        return decoderSurface.getSurface();
    }

    /** The placement of the video in the output frame. */
    public FrameRenderer getRenderer() {
        return renderer;
    }

    /**
     * Waits for the frame the decoder was just told to render and latches it into the texture.
     *
     * @throws RuntimeException when no frame arrives within 2.5 s
     */
    public void awaitNewImage() {
        decoderSurface.awaitFrame();
        decoderSurface.getSurfaceTexture().updateTexImage();
    }

    /**
     * Draws the latched frame into the current EGL surface: the project's background colour, the video
     * through the filter placed as the renderer says, then the overlay.
     *
     * @param timeUs the frame's time on the output timeline, for the animated overlays
     */
    public void drawImage(long timeUs) {
        int width = renderer.outputWidth;
        int height = renderer.outputHeight;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);
        float[] background = project != null ? project.getBackgroundColorArray() : null;
        if (background != null && background.length >= 3) {
            GLES20.glClearColor(background[0], background[1], background[2], 1f);
        } else {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        int textureFilter = renderer.smoothScaling ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, textureFilter);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, textureFilter);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        renderer.applyTo(filter.getTransform(), fillScale);
        filter.prepare();
        filter.onDraw(videoTexture, null);

        drawOverlay(timeUs);
        GlUtil.checkGlError("OutputPipeline.drawImage");
    }

    /**
     * Draws the theme title (during the intro) and the filter's canvas drawing into a bitmap laid out
     * the way the picture is seen, and blends it over the frame, turned by the layer rotation.
     */
    private void drawOverlay(long timeUs) {
        long timeMs = timeUs / 1000;
        boolean inIntro = theme.hasIntro() && timeMs < theme.getIntroDuration();
        if (!inIntro && !filterDrawsOverlay) {
            return;
        }
        ensureOverlay();

        overlayBitmap.eraseColor(Color.TRANSPARENT);
        if (inIntro && themeOverlay != null) {
            themeOverlay.draw(overlayCanvas, timeMs);
        }
        filter.drawOverlay(overlayCanvas, timeUs);

        overlayTexture = GlUtil.loadTexture(overlayBitmap, overlayTexture, false);
        BaseGlFilter.Transform transform = overlayFilter.getTransform();
        transform.setRotation(renderer.layer.transform.rotation);
        // the bitmap's rows run top down, GL's texture rows bottom up
        transform.setScale(1f, -1f);
        transform.setTranslation(0f, 0f);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        overlayFilter.onDraw(overlayTexture, null);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private static boolean overridesDrawOverlay(BaseGlFilter filter) {
        try {
            return filter.getClass().getMethod("drawOverlay", Canvas.class, long.class).getDeclaringClass() != BaseGlFilter.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Creates the overlay bitmap, its GL filter and the theme title on first use. */
    private void ensureOverlay() {
        if (overlayFilter != null) {
            return;
        }
        int width = renderer.outputWidth;
        int height = renderer.outputHeight;
        // a sideways overlay is laid out in the seen orientation and turned onto the frame
        int rotation = Math.round(Math.abs(renderer.overlay.rotation)) % 180;
        if (rotation == 90) {
            int swap = width;
            width = height;
            height = swap;
        }
        overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        overlayCanvas = new Canvas(overlayBitmap);
        overlayFilter = new BaseGlFilter(SamplerType.SAMPLER_2D);
        overlayFilter.init(context);
        overlayFilter.setViewport(renderer.outputWidth, renderer.outputHeight, 0);

        if (project != null && theme.hasIntro()) {
            // the titles are designed for a frame 360 px across
            float scale = Math.min(width, height) / 360f;
            if (theme == VideoSettings.MUSICVIDB) {
                themeOverlay = new ThemeTitleOverlay(context, scale, width, height, project);
            } else if (theme == VideoSettings.SPEAKER) {
                themeOverlay = new SpeakerTitleOverlay(context, scale, width, height, project);
            }
        }
    }

    /** Frees the surfaces, textures and the overlay; the filter is freed too. */
    public void release() {
        decoderSurface.release();
        if (ownVideoTexture && videoTexture != GlUtil.NO_TEXTURE) {
            GlUtil.deleteTexture(videoTexture);
        }
        videoTexture = GlUtil.NO_TEXTURE;
        if (overlayTexture != GlUtil.NO_TEXTURE) {
            GlUtil.deleteTexture(overlayTexture);
            overlayTexture = GlUtil.NO_TEXTURE;
        }
        if (overlayFilter != null) {
            overlayFilter.release();
            overlayFilter = null;
        }
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        filter.reset();
        filter.release();
    }

    /**
     * A rotation with an optional mirror on each axis.
     */
    public static class Transform {
        private float rotation;
        private int flipX = 1;
        private int flipY = 1;

        /** Degrees, counter-clockwise. */
        public void setRotation(float rotation) {
            this.rotation = rotation;
        }

        public float getRotation() {
            return rotation;
        }

        /** 1 keeps an axis, -1 mirrors it. */
        public void setFlip(int flipX, int flipY) {
            this.flipX = flipX < 0 ? -1 : 1;
            this.flipY = flipY < 0 ? -1 : 1;
        }
    }

    /**
     * The overlay drawn over the video; its transform turns the overlay quad.
     */
    public static class OverlayLayer {
        private final Transform transform = new Transform();

        public Transform getTransform() {
            return transform;
        }
    }

    /**
     * Where and how the video lies in the output frame. The scale fits the video's shape into the frame
     * (see MediaFileUtils.computeScale); zoom and the pipeline's fill scale enlarge it, fit-to-screen
     * enlarges it until it covers the frame; the rotation is the transform's plus the offset.
     */
    public static class FrameRenderer {
        private final Transform transform = new Transform();
        private final Transform overlay = new Transform();
        private final OverlayLayer layer = new OverlayLayer();
        private float rotationOffset;
        private float zoom = 1f;
        private float scaleX = 1f;
        private float scaleY = 1f;
        private float offsetX;
        private float offsetY;
        private int outputWidth;
        private int outputHeight;
        private boolean smoothScaling = true;
        private boolean fitToScreen;

        /** Rotation and mirroring of the video. */
        public Transform getTransform() {
            return transform;
        }

        /** Rotation of the overlay's content: 90 or 270 lays it out with the frame's sides swapped. */
        public Transform getOverlay() {
            return overlay;
        }

        public OverlayLayer getLayer() {
            return layer;
        }

        /** Added to the transform's rotation, for a clip the user turned in the editor. */
        public void setRotationOffset(float rotationOffset) {
            this.rotationOffset = rotationOffset;
        }

        public void setZoom(float zoom) {
            this.zoom = zoom;
        }

        public void setScale(float scaleX, float scaleY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }

        /** The clip's pan, in normalized device units (-1 to 1 across the frame). */
        public void setOffset(float offsetX, float offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        public void setOutputSize(int width, int height) {
            this.outputWidth = width;
            this.outputHeight = height;
        }

        /** Linear (smooth) or nearest-pixel sampling of the video. */
        public void setSmoothScaling(boolean smoothScaling) {
            this.smoothScaling = smoothScaling;
        }

        /** Enlarges the fitted video until it covers the whole frame, cropping the rest. */
        public void setFitToScreen(boolean fitToScreen) {
            this.fitToScreen = fitToScreen;
        }

        void applyTo(BaseGlFilter.Transform target, float fillScale) {
            float cover = 1f;
            if (fitToScreen) {
                float smaller = Math.min(Math.abs(scaleX), Math.abs(scaleY));
                if (smaller > 0 && smaller < 1f) {
                    cover = 1f / smaller;
                }
            }
            float factor = zoom * fillScale * cover;
            target.setScale(scaleX * factor * transform.flipX, scaleY * factor * transform.flipY);
            target.setRotation(transform.rotation + rotationOffset);
            target.setTranslation(offsetX, offsetY);
        }
    }
}
