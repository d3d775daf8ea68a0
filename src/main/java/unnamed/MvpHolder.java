package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.pribelio.app.entity.SubtitleData;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer of the player's GL view. Per frame it clears to the project's background colour,
 * draws the current clip's video texture through the background filter (or, for a transition
 * clip, through the transition renderer), fitted into the surface with the clip's rotation, zoom
 * and mirroring, then the filter chain, the overlay clip (screen-blended) and the canvas layer of
 * the effect renderer: the theme's titles, the current subtitle and the filter's own overlay.
 * <p>
 * All methods run on the GL thread, except where noted. projectionMatrix is the orthographic
 * projection of the current surface (x from -aspect to aspect, y from -1 to 1), shared with
 * textured rectangles such as FilterTextureRect.
 */
public class MvpHolder {

    public static final float[] projectionMatrix = new float[16];

    static {
        Matrix.setIdentityM(projectionMatrix, 0);
    }

    private final Context context;
    private final EffectRenderer effectRenderer = new EffectRenderer();
    private final TransitionRender transitionRender = new TransitionRender();
    private final GestureRender gestureRender = new GestureRender();
    private final List<BaseGlFilter> filterChain = new ArrayList<>();
    private final BaseGlFilter overlayFilter = new BaseGlFilter(SamplerType.SAMPLER_EXTERNAL_OES);
    private VideoProject project;
    private BaseGlFilter backgroundFilter;
    private VideoClip clip;
    private float[] backgroundColor = {0f, 0f, 0f, 1f};
    private int videoTextureId = GlUtil.NO_TEXTURE;
    private int overlayTextureId = GlUtil.NO_TEXTURE;
    private int surfaceWidth;
    private int surfaceHeight;
    private float rotation;
    private volatile boolean showVideo = true;
    private volatile boolean renderEnabled = true;
    private volatile boolean muted;
    private long positionMs;
    private long lastFrameTimestampNs = -1;

    public MvpHolder(Context context, VideoProject project) {
        this.context = context;
        this.project = project;
        if (project != null) {
            backgroundColor = project.getBackgroundColorArray();
        }
    }

    public EffectRenderer getEffectRenderer() {
        return effectRenderer;
    }

    public TransitionRender getTransitionRender() {
        return transitionRender;
    }

    public GestureRender getGestureRender() {
        return gestureRender;
    }

    /** Filters drawn over the frame after the background filter, in order. */
    public List<BaseGlFilter> getFilterChain() {
        return filterChain;
    }

    public int getVideoTextureId() {
        return videoTextureId;
    }

    /** The texture of the overlay clip; -1 before createTextures. */
    public int getOverlayTextureId() {
        return overlayTextureId;
    }

    public void setBackgroundFilter(BaseGlFilter backgroundFilter) {
        this.backgroundFilter = backgroundFilter;
        effectRenderer.setBackgroundFilter(backgroundFilter);
    }

    /**
     * Takes a new background filter, built for this context and the given surface size.
     */
    public void updateBackgroundFilter(BaseGlFilter filter, int width, int height) {
        filter.init(context);
        filter.setViewport(width, height, 0);
        setBackgroundFilter(filter);
    }

    /** The project's background colour as red, green, blue, alpha from 0 to 1. */
    public void setBackgroundColors(float[] colors) {
        this.backgroundColor = colors;
    }

    public void setProject(VideoProject project) {
        this.project = project;
        setBackgroundColors(project.getBackgroundColorArray());
        effectRenderer.rebuildTheme();
    }

    /** The theme's titles are drawn by the effect renderer. */
    public void setTheme(VideoSettings theme) {
        effectRenderer.setTheme(theme);
    }

    public void setShowVideo(boolean showVideo) {
        this.showVideo = showVideo;
    }

    /** With rendering disabled drawFrame draws nothing; any thread. */
    public void setRenderEnabled(boolean renderEnabled) {
        this.renderEnabled = renderEnabled;
    }

    /**
     * A muted preview is the still first frame: the effect renderer's animations hold still.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Playback moved to timeMs of the project; the overlays follow from there. With exact the
     * clock is set even when it is within a frame of the current one.
     */
    public void seekTo(long timeMs, boolean exact) {
        if (exact || Math.abs(timeMs - positionMs) > 40) {
            positionMs = timeMs;
        }
        lastFrameTimestampNs = -1;
    }

    /** The user's rotation of the clip in degrees, counter-clockwise. */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setSurfaceSize(int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    /** The clip being shown and the size of the view it is shown in. */
    public void updateClip(VideoClip clip, int width, int height) {
        this.clip = clip;
        if (width > 0 && height > 0) {
            setSurfaceSize(width, height);
        }
    }

    /** Builds the programs of this renderer; the GL context is new. */
    public void onSurfaceCreated() {
        overlayFilter.init(context);
        effectRenderer.onSurfaceCreated();
        transitionRender.onSurfaceCreated();
        for (BaseGlFilter filter : filterChain) {
            filter.init(context);
        }
    }

    /** Creates the textures the video and the overlay clip stream into. */
    public void createTextures() {
        videoTextureId = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        overlayTextureId = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        setSurfaceSize(width, height);
        float ratio = height > 0 ? (float) width / height : 1f;
        Matrix.orthoM(projectionMatrix, 0, -ratio, ratio, -1f, 1f, -1f, 1f);
        overlayFilter.setViewport(width, height, 0);
        for (BaseGlFilter filter : filterChain) {
            filter.setViewport(width, height, 0);
        }
        transitionRender.onSizeChanged(width, height);
        effectRenderer.onSizeChanged(width, height);
    }

    /**
     * Draws one frame; the caller has latched the newest images of both SurfaceTextures. overlay
     * may be null.
     */
    public void drawFrame(SurfaceTexture video, SurfaceTexture overlay, VideoClip currentClip) {
        if (!renderEnabled) {
            return;
        }
        if (currentClip != null) {
            clip = currentClip;
        }
        advanceClock(video);

        GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2],
                backgroundColor.length > 3 ? backgroundColor[3] : 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (showVideo && video != null) {
            BaseGlFilter filter = clip != null && clip.isTransition() && transitionRender.isReady()
                    ? transitionRender.getFilter() : backgroundFilter;
            if (filter != null) {
                fitClip(filter.getTransform());
                filter.setSurfaceTexture(video);
                filter.prepare();
                filter.onDraw(videoTextureId, null);
            }
            for (BaseGlFilter chained : filterChain) {
                chained.init(context);
                fitClip(chained.getTransform());
                chained.setSurfaceTexture(video);
                chained.onDraw(videoTextureId, null);
            }
        }

        if (overlay != null && overlayTextureId != GlUtil.NO_TEXTURE) {
            overlayFilter.setSurfaceTexture(overlay);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
            overlayFilter.onDraw(overlayTextureId, null);
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        effectRenderer.draw(positionMs);
    }

    /** Moves the overlay clock on by the time between this frame and the last one. */
    private void advanceClock(SurfaceTexture video) {
        if (video == null) {
            return;
        }
        long timestamp = video.getTimestamp();
        if (lastFrameTimestampNs >= 0 && !effectRenderer.isPaused() && !muted) {
            long deltaMs = (timestamp - lastFrameTimestampNs) / 1000000L;
            // A jump back or of more than a second is a seek or a clip switch, not playback.
            if (deltaMs > 0 && deltaMs < 1000) {
                positionMs += deltaMs;
            }
        }
        lastFrameTimestampNs = timestamp;
    }

    /**
     * Sets the transform that fits the clip's frame, turned by its rotation, into the surface
     * keeping its aspect; zoom enlarges it, a mirrored clip is flipped sideways.
     */
    private void fitClip(BaseGlFilter.Transform transform) {
        float angle = rotation;
        float frameWidth = 1f;
        float frameHeight = 1f;
        float zoom = 1f;
        boolean flipped = false;
        if (clip != null) {
            if (clip.getVideoWidth() > 0 && clip.getVideoHeight() > 0) {
                frameWidth = clip.getVideoWidth();
                frameHeight = clip.getVideoHeight();
            }
            if (clip.getZoomFactor() > 0) {
                zoom = clip.getZoomFactor();
            }
            flipped = clip.isFlipped();
        }
        if (surfaceWidth <= 0 || surfaceHeight <= 0) {
            transform.setRotation(angle);
            transform.setScale(flipped ? -1f : 1f, 1f);
            return;
        }
        boolean sideways = Math.abs(Math.round(angle / 90f)) % 2 == 1;
        float frameAspect = sideways ? frameHeight / frameWidth : frameWidth / frameHeight;
        float surfaceAspect = (float) surfaceWidth / surfaceHeight;
        // Half extents of the fitted frame on screen, in normalized device units.
        float extentX = frameAspect > surfaceAspect ? 1f : frameAspect / surfaceAspect;
        float extentY = frameAspect > surfaceAspect ? surfaceAspect / frameAspect : 1f;
        // The quad is scaled before it is turned, so a sideways frame swaps the extents.
        float scaleX = (sideways ? extentY : extentX) * zoom;
        float scaleY = (sideways ? extentX : extentY) * zoom;
        transform.setRotation(angle);
        transform.setScale(flipped ? -scaleX : scaleX, scaleY);
    }

    public void release() {
        GlUtil.deleteTexture(videoTextureId);
        GlUtil.deleteTexture(overlayTextureId);
        videoTextureId = GlUtil.NO_TEXTURE;
        overlayTextureId = GlUtil.NO_TEXTURE;
        overlayFilter.release();
        for (BaseGlFilter filter : filterChain) {
            filter.release();
        }
        transitionRender.release();
        effectRenderer.release();
    }

    /**
     * Draws the filter type chosen for the project over transition clips, where the player's
     * own filter stands aside. The filter is built on the GL thread at the next size change or
     * frame after the type changes.
     */
    public class TransitionRender {
        private volatile FilterType filterType = FilterType.NORMAL;
        private BaseGlFilter filter;
        private FilterType builtType;

        /** Any thread. */
        public void setFilterType(FilterType filterType) {
            this.filterType = filterType;
        }

        void onSurfaceCreated() {
            builtType = null;
        }

        void onSizeChanged(int width, int height) {
            if (filter != null) {
                filter.setViewport(width, height, 0);
            }
        }

        boolean isReady() {
            FilterType type = filterType;
            if (filter == null || builtType != type) {
                if (filter != null) {
                    filter.release();
                }
                filter = FilterFactory.create(type, SamplerType.SAMPLER_EXTERNAL_OES, project);
                filter.init(context);
                filter.setViewport(surfaceWidth, surfaceHeight, 0);
                builtType = type;
            }
            return filter.isReady();
        }

        BaseGlFilter getFilter() {
            return filter;
        }

        void release() {
            if (filter != null) {
                filter.release();
                filter = null;
            }
            builtType = null;
        }
    }

    /**
     * While the user drags the clip the canvas layer shows rule-of-thirds guides.
     */
    public class GestureRender {
        private volatile boolean dragging;
        private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        GestureRender() {
            guidePaint.setColor(Color.argb(160, 255, 255, 255));
            guidePaint.setStrokeWidth(2f);
        }

        /** Any thread. */
        public void setDragging(boolean dragging) {
            this.dragging = dragging;
        }

        boolean isDragging() {
            return dragging;
        }

        void draw(Canvas canvas) {
            float w = canvas.getWidth();
            float h = canvas.getHeight();
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(w * i / 3f, 0f, w * i / 3f, h, guidePaint);
                canvas.drawLine(0f, h * i / 3f, w, h * i / 3f, guidePaint);
            }
        }
    }

    /**
     * The canvas layer over the video: the theme's titles, the current subtitle, the overlay of
     * the filter that draws text (see BaseGlFilter.drawOverlay) and the gesture guides. It is drawn
     * into a bitmap of the surface size, uploaded and blended over the frame.
     */
    public class EffectRenderer {
        private final TextureFilter bitmapFilter = new TextureFilter(SamplerType.SAMPLER_2D);
        private final QuadBuffer bitmapQuad = new QuadBuffer();
        private volatile boolean paused;
        private volatile SubtitleData subtitle;
        private volatile VideoSettings theme = VideoSettings.NONE;
        private volatile BaseGlFilter textFilter;
        private TextOverlayLayer subtitleLayer;
        private SubtitleData layerSubtitle;
        private ProjectOverlay themeOverlay;
        private VideoSettings overlayTheme;
        private Bitmap bitmap;
        private Canvas canvas;
        private int texture = GlUtil.NO_TEXTURE;
        private boolean textureSized;

        EffectRenderer() {
            // Bitmaps are stored top row first, so v runs downwards.
            bitmapQuad.setTextureCoords(TextureSlot.FLIPPED_TEXTURE_COORDS);
            bitmapFilter.setInput(bitmapQuad);
        }

        /**
         * Also when the same subtitle is set again after a change: its layer is laid out again
         * from it as it now is.
         */
        public synchronized void setSubtitle(SubtitleData subtitle) {
            this.subtitle = subtitle;
            subtitleLayer = null;
        }

        public void setTheme(VideoSettings theme) {
            this.theme = theme != null ? theme : VideoSettings.NONE;
        }

        /** The filter whose canvas overlay is drawn (the VHS camcorder display). */
        public void setBackgroundFilter(BaseGlFilter filter) {
            this.textFilter = filter;
        }

        public void pause() {
            paused = true;
            BaseGlFilter filter = textFilter;
            if (filter != null) {
                filter.onIdle();
            }
        }

        public void resume() {
            paused = false;
            BaseGlFilter filter = textFilter;
            if (filter != null) {
                filter.onPlay();
            }
        }

        boolean isPaused() {
            return paused;
        }

        void rebuildTheme() {
            overlayTheme = null;
        }

        void onSurfaceCreated() {
            bitmapFilter.init(context);
            texture = GlUtil.NO_TEXTURE;
            textureSized = false;
        }

        void onSizeChanged(int width, int height) {
            bitmapFilter.setViewport(width, height, 0);
            if (width <= 0 || height <= 0) {
                return;
            }
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                // The texture is allocated again at the new size on the next upload.
                GlUtil.deleteTexture(texture);
                texture = GlUtil.NO_TEXTURE;
                textureSized = false;
            }
            subtitleLayer = null;
            overlayTheme = null;
        }

        private ProjectOverlay createThemeOverlay(VideoSettings theme, int width, int height) {
            float scale = height / 360f;
            switch (theme) {
                case CLUBBY:
                    return new ThemeOverlayView(context, scale, width, height, project);
                case MUSICVIDB:
                    return new ThemeTitleOverlay(context, scale, width, height, project);
                case SPEAKER:
                    return new SpeakerTitleOverlay(context, scale, width, height, project);
                default:
                    return null;
            }
        }

        /**
         * The subtitle's layer, laid out again when the subtitle or the surface changed. The
         * editor's touches move it on the main thread while the GL thread draws it. Its scale is
         * the surface's width, as the subtitle's size and position are fractions of it.
         */
        public synchronized TextOverlayLayer getSubtitleLayer(SubtitleData data, int width, int height) {
            if (subtitleLayer == null || layerSubtitle != data) {
                subtitleLayer = new TextOverlayLayer(context, width, height, width);
                subtitleLayer.setSubtitleData(data);
                subtitleLayer.setPosition(data.getPosX() * width, data.getPosY() * height);
                layerSubtitle = data;
            }
            return subtitleLayer;
        }

        void draw(long timeMs) {
            if (bitmap == null) {
                return;
            }
            bitmap.eraseColor(Color.TRANSPARENT);
            if (!drawOverlay(canvas, timeMs)) {
                return;
            }
            texture = GlUtil.loadTexture(bitmap, textureSized ? texture : GlUtil.NO_TEXTURE, false);
            textureSized = true;
            bitmapFilter.onDraw(texture, null);
        }

        /**
         * Draws the layer over the video at timeMs onto a canvas of the surface's size; false
         * when nothing was drawn. While playback is paused, the edited subtitle stands still with
         * its border and resize button.
         */
        public boolean drawOverlay(Canvas canvas, long timeMs) {
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            boolean drawn = false;

            VideoSettings currentTheme = theme;
            if (overlayTheme != currentTheme) {
                themeOverlay = project != null ? createThemeOverlay(currentTheme, width, height) : null;
                overlayTheme = currentTheme;
            }
            if (themeOverlay != null && timeMs <= currentTheme.getIntroDuration() + 2000L) {
                themeOverlay.draw(canvas, timeMs);
                drawn = true;
            }

            SubtitleData data = subtitle;
            if (data != null && paused) {
                TextOverlayLayer layer = getSubtitleLayer(data, width, height);
                layer.drawStatic(canvas);
                layer.drawResizeHandle(canvas);
                drawn = true;
            } else if (data != null && timeMs >= data.getStartTime() && timeMs <= data.getStartTime() + data.getDuration()) {
                getSubtitleLayer(data, width, height).drawAnimated(canvas, timeMs - data.getStartTime(), data.getDuration());
                drawn = true;
            }

            BaseGlFilter filter = textFilter;
            if (filter != null) {
                filter.drawOverlay(canvas, timeMs);
                drawn = true;
            }

            if (gestureRender.isDragging()) {
                gestureRender.draw(canvas);
                drawn = true;
            }
            return drawn;
        }

        void release() {
            GlUtil.deleteTexture(texture);
            texture = GlUtil.NO_TEXTURE;
            textureSized = false;
            bitmapFilter.release();
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
                canvas = null;
            }
        }
    }
}
