/*
 * A GLSurfaceView that shows playback of a VideoPlayback timeline through an MvpHolder, with a
 * background filter, a subtitle layer and an optional overlay texture. initialize must run before
 * the surface exists: it stores the filter and timeline, builds the holder and installs a Renderer
 * whose onSurfaceCreated binds the timeline's video and overlay SurfaceTextures to the holder's
 * texture ids and starts the timeline. Most public methods post their work with queueEvent so it
 * runs on the GL thread that owns those textures, and clip switches also hold the external
 * frameLock while they redraw. autoPlay, showFirstFrame and needsRedraw decide when onDrawFrame
 * draws and when it pauses after one frame.
 */
package com.pribelio.app.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.pribelio.app.entity.SubtitleData;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.exception.VideoFilterInitializationException;

import java.sql.SQLException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.DensityUtil;
import unnamed.ErrorReporter;
import unnamed.BaseGlFilter;
import unnamed.Logger;
import unnamed.MediaFileUtils;
import unnamed.MvpHolder;
import unnamed.TextOverlayLayer;
import unnamed.VideoPlayback;
import unnamed.VideoSettings;

public class VideoView extends GLSurfaceView {
    private VideoPlayback videoTimeline;
    /**
     * Set by setInvalidate and by the first-frame path; while true onDrawFrame draws even without
     * a new frame from the timeline.
     */
    private volatile boolean needsRedraw;
    /**
     * SurfaceTexture the timeline decodes into; updateTexImage on the GL thread latches its newest
     * frame before each draw.
     */
    private SurfaceTexture videoTexture;
    private MvpHolder textureRender;
    private BaseGlFilter backgroundFilter;
    private SubtitleData currentSubtitle;
    private SurfaceTexture overlayTexture;
    /**
     * True while only one frame should show; onDrawFrame pauses the timeline on the first frame it
     * gets, then clears it.
     */
    private volatile boolean showFirstFrame = true;
    private int surfaceWidth;
    private int surfaceHeight;
    private VideoViewListener viewListener;
    private boolean hardwareSupported;
    private ClipSwitcherListener clipSwitcherListener;
    /**
     * Set from outside through setLock; both clip switch runnables synchronize on it, and
     * synchronizing on null throws, so it must be set before either switch runs.
     */
    private Object frameLock;
    /**
     * Read in onSurfaceCreated to choose between drawing at once and showing a single muted frame.
     */
    private volatile boolean autoPlay;
    private volatile boolean pausePending;

    private final Context context;

    public VideoView(final Context context) {
        super(context);
        this.context = context;
    }

    public MvpHolder getTextureRender() {
        return textureRender;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The field is set at once on the caller's thread so getSubtitleLayer sees it; the renderer
     * gets the subtitle later on the GL thread, and only if the holder has an effect renderer.
     */
    public void setCurrentSubtitle(final SubtitleData subtitle) {
        this.currentSubtitle = subtitle;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (textureRender.getEffectRenderer() != null) {
                    textureRender.getEffectRenderer().setSubtitle(subtitle);
                }
            }
        });
    }

    /**
     * The layer that draws the current subtitle over the video, the one that touches move, scale
     * and turn; null without a subtitle.
     */
    public TextOverlayLayer getSubtitleLayer() {
        return currentSubtitle == null ? null
                : textureRender.getEffectRenderer().getSubtitleLayer(currentSubtitle, getWidth(), getHeight());
    }

    public void setInvalidate(boolean invalidate) {
        this.needsRedraw = invalidate;
    }

    public void setLock(Object lock) {
        this.frameLock = lock;
    }

    public void setShowFirstFrame(boolean showFirstFrame) {
        this.showFirstFrame = showFirstFrame;
    }

    public void setShowVideo(final boolean showVideo) {
        // Any exception while posting is swallowed, so the call then has no effect.
        try {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (textureRender != null) {
                        textureRender.setShowVideo(showVideo);
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    public void setVideoClipSwitcherListener(ClipSwitcherListener clipSwitcherListener) {
        this.clipSwitcherListener = clipSwitcherListener;
    }

    public void setVideoTheme(final VideoSettings theme) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                textureRender.setTheme(theme);
            }
        });
    }

    public void setVideoViewListener(VideoViewListener listener) {
        this.viewListener = listener;
    }

    /**
     * Rebinds the video texture on the GL thread: resets the background filter, gives the holder's
     * video texture id to the timeline and takes back the matching SurfaceTexture. Does nothing
     * before initialize built the holder.
     */
    private void createVideoTexture() {
        if (textureRender != null) {
            backgroundFilter.reset();
            videoTimeline.setVideoTextureId(textureRender.getVideoTextureId());
            videoTexture = videoTimeline.getVideoSurfaceTexture();
        }
    }

    /**
     * Releases both SurfaceTextures and nulls them; onDrawFrame latches videoTexture, so nothing
     * should draw until it is bound again.
     */
    private void releaseTextures() {
        if (videoTexture != null) {
            videoTexture.release();
            videoTexture = null;
        }

        if (overlayTexture != null) {
            overlayTexture.release();
            overlayTexture = null;
        }
    }

    /**
     * Reloads the visible clip's stored data, reporting a SQLException and still passing the clip
     * on, then gives the clip, possibly null, to the holder with the current view size. Must run
     * on the GL thread.
     */
    private void refreshFrame() {
        VideoClip visibleClip = videoTimeline.getCurrentClip();

        if (visibleClip != null) {
            try {
                visibleClip.refresh();
            } catch (SQLException ex) {
                ErrorReporter.getInstance().report(ex, VideoView.class.getSimpleName());
                Logger.error(ex);
            }
        }

        textureRender.updateClip(visibleClip, getWidth(), getHeight());
    }

    public void pausePlayback() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (textureRender.getEffectRenderer() != null) {
                    textureRender.getEffectRenderer().pause();
                }
            }
        });
    }

    public void resumePlayback() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (textureRender.getEffectRenderer() != null) {
                    textureRender.getEffectRenderer().resume();
                }
            }
        });
    }

    public void requestRefresh() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                refreshFrame();
            }
        });
    }

    public void refreshAndPlay() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                refreshFrame();
                textureRender.setShowVideo(true);
            }
        });
    }

    /**
     * True when auto play is on or the first frame has already been shown and paused.
     */
    public boolean shouldRender() {
        return autoPlay || !showFirstFrame;
    }

    /**
     * Runs on the calling thread, not through queueEvent, freeing the holder first and then both
     * textures.
     */
    public void release() {
        if (textureRender != null) {
            textureRender.release();
        }

        releaseTextures();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setRenderEnabled(final boolean value) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (textureRender != null) {
                    textureRender.setRenderEnabled(value);
                }
            }
        });
    }

    public void resetFilters() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                textureRender.getFilterChain().clear();
            }
        });
    }

    public void setBackgroundFilterOnly(final BaseGlFilter backgroundFilter) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                textureRender.getEffectRenderer().setBackgroundFilter(backgroundFilter);
            }
        });
    }

    /**
     * Must be called before the view is attached. The client version is set to 2 before
     * setRenderer, as GLSurfaceView requires, and the holder is built with the application
     * context.
     */
    public void initialize(BaseGlFilter backgroundFilter, VideoPlayback videoTimeline, VideoProject project) {
        this.backgroundFilter = backgroundFilter;
        this.videoTimeline = videoTimeline;
        this.textureRender = new MvpHolder(getContext().getApplicationContext(), project);

        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            @Override
            public void onDrawFrame(GL10 gl) {
                // Draws only when a redraw is asked or the timeline has a new frame. In
                // first-frame mode a playing timeline is paused and one more redraw is forced; a
                // timeline not yet playing returns without drawing and keeps first-frame mode, so
                // the check repeats on the next frame.
                if (needsRedraw || videoTimeline.isFrameAvailable()) {
                    if (showFirstFrame) {
                        try {
                            Logger.debug("media player pause");

                            pausePending = true;

                            if (videoTimeline.isPlaying()) {
                                videoTimeline.pause();
                            } else {
                                return;
                            }
                        } catch (Exception ex) {
                            ErrorReporter.getInstance().report(ex, VideoView.class.getSimpleName());
                            Logger.error(ex);
                        }

                        showFirstFrame = false;
                        needsRedraw = true;
                    }

                    // The overlay texture is latched after the draw, so each draw uses the overlay
                    // image latched by the one before.
                    videoTexture.updateTexImage();
                    textureRender.drawFrame(videoTexture, overlayTexture, videoTimeline.getCurrentClip());

                    if (overlayTexture != null) {
                        overlayTexture.updateTexImage();
                    }
                }
            }

            @Override
            public void onSurfaceChanged(GL10 gl, final int width, final int height) {
                Logger.debug("gl surface changed %d x %d", width, height);

                // Kept for updateBackgroundFilter, which runs outside this callback and has no
                // size of its own.
                surfaceHeight = height;
                surfaceWidth = width;

                gl.glViewport(0, 0, width, height);
                VideoView.this.backgroundFilter.setViewport(width, height, 0);
                textureRender.setSurfaceSize(width, height);
                refreshFrame();
                textureRender.onSurfaceChanged(gl, width, height);

                // Listener calls are posted to the UI thread with post rather than run on the GL
                // thread.
                if (viewListener != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            viewListener.onSizeChanged(width, height);
                        }
                    });
                }
            }

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // Every new GL surface resets the mode from autoPlay: true means draw at once,
                // false means show one muted frame and then pause.
                showFirstFrame = !autoPlay;
                needsRedraw = autoPlay;
                hardwareSupported = DensityUtil.isHardwareSupported();

                // The filter is initialized before the holder takes it, and the holder's textures
                // are created before their ids are handed to the timeline below.
                VideoView.this.backgroundFilter.init(context);
                textureRender.setBackgroundFilter(VideoView.this.backgroundFilter);
                textureRender.onSurfaceCreated();
                textureRender.createTextures();

                // Re-sends the stored subtitle to the new effect renderer; the work is queued, so
                // it runs after this callback returns.
                setCurrentSubtitle(currentSubtitle);

                videoTimeline.setVideoTextureId(textureRender.getVideoTextureId());
                videoTexture = videoTimeline.getVideoSurfaceTexture();

                if (videoTimeline != null) {
                    final VideoClip clip = videoTimeline.getCurrentClip();

                    if (clip != null) {
                        textureRender.setRotation(-clip.getRotateAngle());
                    }
                }

                if (showFirstFrame) {
                    videoTimeline.setMuted(true);
                    Logger.debug("mute audio for media player");
                }

                videoTimeline.setOverlayTextureId(textureRender.getOverlayTextureId());

                overlayTexture = videoTimeline.getOverlaySurfaceTexture();

                if (overlayTexture != null) {
                    overlayTexture = videoTimeline.getOverlaySurfaceTexture();
                }

                if (viewListener != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            viewListener.onPrepared();
                        }
                    });
                }

                // The timeline starts only after both textures are bound, so its first frame has a
                // target.
                videoTimeline.start();

                if (autoPlay && viewListener != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            viewListener.onPlayStarted();
                        }
                    });
                }
            }
        });
    }

    public void setPlaybackMuted(final boolean value) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                textureRender.setMuted(value);
            }
        });
    }

    public void seekTo(final long timeMilliseconds, final boolean hdValue) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                textureRender.seekTo(timeMilliseconds, hdValue);
            }
        });
    }

    /**
     * On the GL thread the previous filter is released before the new one goes to the holder; a
     * failure there is reported with the new filter's name and the new filter stays stored.
     */
    public void updateBackgroundFilter(final BaseGlFilter backgroundFilter) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                BaseGlFilter prev = VideoView.this.backgroundFilter;

                VideoView.this.backgroundFilter = backgroundFilter;

                if (prev != null) {
                    prev.release();
                }

                try {
                    textureRender.updateBackgroundFilter(backgroundFilter, surfaceWidth, surfaceHeight);
                } catch (Exception ex) {
                    ErrorReporter.getInstance().report(ex, VideoView.class.getSimpleName());
                    Logger.error(new VideoFilterInitializationException("updateBackgroundFilter error: " + backgroundFilter.getName(), ex));
                }
            }
        });
    }

    public void applyTheme(final VideoSettings theme) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                textureRender.setTheme(theme);
                textureRender.getEffectRenderer().setTheme(theme);
            }
        });
    }

    public void applyProject(final VideoProject project) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                textureRender.setProject(project);
            }
        });
    }

    /**
     * Disables playback, rebinds textures if the source file changes, then sets the clip now or,
     * with deferPrepare, inside the GL runnable. That runnable, under frameLock, prepares the
     * following clip, re-enables playback, seeks, refreshes, draws one frame and applies the
     * clip's rotation; deferPrepare also restarts the timeline there. Errors inside the runnable
     * are reported, not thrown.
     */
    public void switchClip(final VideoClip clip, final VideoClip nextClip, final int timeMilliseconds, final boolean deferPrepare) throws Exception {
        videoTimeline.setPlaybackEnabled(false);

        final VideoClip prevClip = videoTimeline.getCurrentClip();

        // With pauseVideo true the rebind is queued through recreateTextures, ahead of the switch
        // runnable queued below, so it runs first on the GL thread.
        refreshOnClipChange(prevClip, clip, true);

        if (!deferPrepare) {
            videoTimeline.setClip(clip);
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (frameLock) {
                    try {
                        if (deferPrepare) {
                            videoTimeline.setClip(clip);
                        }

                        if (nextClip != null) {
                            videoTimeline.prepareNextClip(nextClip);
                        }

                        videoTimeline.setPlaybackEnabled(true);
                        videoTimeline.seekTo(timeMilliseconds);
                        refreshFrame();
                    } catch (Exception ex) {
                        ErrorReporter.getInstance().report(ex, VideoView.class.getSimpleName());
                        Logger.error(ex);
                    }

                    if (videoTexture != null) {
                        try {
                            videoTexture.updateTexImage();
                            textureRender.drawFrame(videoTexture, overlayTexture, clip);
                            textureRender.setRotation(-clip.getRotateAngle());
                        } catch (Exception ex) {
                            ErrorReporter.getInstance().report(ex, VideoView.class.getSimpleName());
                            Logger.error(ex);
                        }
                    }

                    if (deferPrepare) {
                        videoTimeline.start();
                    }

                    if (clipSwitcherListener != null) {
                        clipSwitcherListener.onClipSwitched();
                    }
                }
            }
        });
    }

    /**
     * Moves the timeline to its prepared next clip and returns at once if that fails; current and
     * pending clips are read before the move so their sources can be compared. The GL runnable
     * draws the new clip at the given time and starts the timeline, while nextClip is prepared as
     * the following clip on the calling thread, possibly before that runnable runs.
     */
    public void switchToClip(final int timeMilliseconds, final VideoClip nextClip) {
        final VideoClip currentClip = videoTimeline.getCurrentClip();
        final VideoClip pendingClip = videoTimeline.getNextClip();

        if (!videoTimeline.moveToNextClip()) {
            return;
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (videoTexture == null) {
                    return;
                }

                // pauseVideo false: the rebind runs directly, as this code is already on the GL
                // thread.
                refreshOnClipChange(currentClip, pendingClip, false);

                synchronized (frameLock) {
                    long start = System.currentTimeMillis();
                    VideoClip clip = videoTimeline.getCurrentClip();

                    if (clip == null) {
                        return;
                    }

                    textureRender.setRotation(-clip.getRotateAngle());

                    // Transition clips skip the first refresh and latch; every clip is still
                    // refreshed, seeked and drawn below.
                    if (!clip.isTransition()) {
                        refreshFrame();

                        try {
                            videoTexture.updateTexImage();
                        } catch (Exception ex) {
                            ErrorReporter.getInstance().report(ex, VideoView.class.getSimpleName());
                            Logger.error(ex);
                        }
                    }

                    refreshFrame();
                    videoTimeline.seekTo(timeMilliseconds);

                    try {
                        textureRender.drawFrame(videoTexture, overlayTexture, clip);
                    } catch (Exception ex) {
                        ErrorReporter.getInstance().report(ex, VideoView.class.getSimpleName());
                        Logger.error(ex);
                    }

                    videoTimeline.start();
                    // Logs the time spent inside the lock, in milliseconds.
                    Logger.debug("Clip switching delay: %d", System.currentTimeMillis() - start);
                }
            }
        });

        if (nextClip != null) {
            try {
                videoTimeline.prepareNextClip(nextClip);
            } catch (Exception ex) {
                ErrorReporter.getInstance().report(ex, VideoView.class.getSimpleName());
                Logger.warnException(ex);
            }
        }
    }

    private void refreshOnClipChange(final VideoClip currentClip, final VideoClip pendingClip, final boolean pauseVideo) {
        // Rebinds only with hardware support, a built holder and a source change between the two
        // clips.
        if (hardwareSupported && textureRender != null && MediaFileUtils.isSourceChanged(currentClip, pendingClip)) {
            if (!pauseVideo) {
                createVideoTexture();
            } else {
                recreateTextures();
            }
        }
    }

    public void recreateTextures() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                createVideoTexture();
            }
        });
    }

    /**
     * Enabling binds the overlay only when the holder's overlay texture id is non-negative;
     * disabling releases the timeline's overlay and clears the field so onDrawFrame stops latching
     * it.
     */
    public void setOverlayEnabled(final boolean overlayEnabled) {
        if (videoTimeline == null) {
            return;
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (overlayEnabled) {
                    if (textureRender.getOverlayTextureId() >= 0) {
                        videoTimeline.setOverlayTextureId(textureRender.getOverlayTextureId());
                        overlayTexture = videoTimeline.getOverlaySurfaceTexture();
                    }
                } else {
                    videoTimeline.releaseOverlay();
                    overlayTexture = null;
                }
            }
        });
    }

    /**
     * Called on the GL thread, inside frameLock, at the end of switchClip.
     */
    public interface ClipSwitcherListener {
        void onClipSwitched();
    }

    /**
     * Deltas for drag, pan, rotate and zoom, velocities for fling, bracketed by onGestureStart and
     * onGestureEnd.
     */
    public interface GestureListener {
        void onDrag(float deltaX, float deltaY);
        void onFling(float velocityX, float velocityY);
        void onRotate(float deltaAngle);
        void onPan(float deltaX, float deltaY);
        void onZoom(float deltaZoom);
        void onGestureStart();
        void onGestureEnd();
    }

    /**
     * onSizeChanged, onPrepared and onPlayStarted reach it through post, so they run on the UI
     * thread.
     */
    public interface VideoViewListener {
        void onReady();
        void onSizeChanged(int newWidth, int newHeight);
        void onPlayStarted();
        void onPrepared();
    }
}
