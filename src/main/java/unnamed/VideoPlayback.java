package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.SparseIntArray;
import android.view.Surface;

import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.ui.player.PlayerController;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays a project clip by clip into the video texture of the GL view. The current clip has a
 * prepared MediaPlayerWrapper that draws into the video SurfaceTexture; the clip after it can be
 * prepared ahead on a second player, so moving on is a swap instead of a new prepare. A clip
 * without a media file (a transition) runs on the controller's clock and is drawn from the time
 * alone. A third player loops the current filter's overlay video into the overlay texture,
 * muted, and plays and pauses together with the clip.
 */
public class VideoPlayback {
    private final PlayerController controller = new PlayerController();

    private MediaPlayerWrapper currentPlayer;
    private VideoClip currentClip;
    private MediaPlayerWrapper nextPlayer;
    private VideoClip nextClip;
    private boolean nextPrepared;
    private MediaPlayerWrapper overlayPlayer;
    private boolean overlayPrepared;

    private SurfaceTexture videoTexture;
    private Surface videoSurface;
    private SurfaceTexture overlayTexture;
    private Surface overlaySurface;

    private final AtomicBoolean frameAvailable = new AtomicBoolean();
    private volatile boolean playbackEnabled = true;
    private boolean muted;
    /** Volume in percent set with setClipVolume, by clip id; it wins over the stored volume. */
    private final SparseIntArray clipVolumes = new SparseIntArray();

    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;

    private final MediaPlayer.OnCompletionListener internalCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            controller.onCompletion();
            pauseOverlay();
            if (completionListener != null) {
                completionListener.onCompletion(mp);
            }
        }
    };

    private final MediaPlayer.OnSeekCompleteListener internalSeekComplete = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            controller.onSeekComplete();
            if (seekCompleteListener != null) {
                seekCompleteListener.onSeekComplete(mp);
            }
        }
    };

    /**
     * The players need no context of their own; the parameter keeps the player views' call.
     */
    public VideoPlayback(Context context) {
        controller.setCompletionListener(internalCompletion);
    }

    /**
     * Told when the current clip has played to its end; mp is null for a clip without media.
     */
    public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        this.seekCompleteListener = listener;
    }

    public PlayerController getController() {
        return controller;
    }

    public VideoClip getCurrentClip() {
        return currentClip;
    }

    /**
     * The clip prepared to follow the current one, or null.
     */
    public VideoClip getNextClip() {
        return nextClip;
    }

    public boolean hasClipAndController() {
        return currentClip != null;
    }

    /**
     * A clip is loaded and waits to be started.
     */
    public boolean isReady() {
        return currentClip != null && !controller.isPlaying();
    }

    public boolean isPlaying() {
        return controller.isPlaying();
    }

    public int getCurrentPosition() {
        return controller.getCurrentPosition();
    }

    public int getDuration() {
        return currentClip != null ? controller.getDuration() : 0;
    }

    // ---- textures (GL thread) ----

    /**
     * Makes the video SurfaceTexture for the renderer's texture id; the current player draws into
     * it from now on. A texture made before is released.
     */
    public void setVideoTextureId(int textureId) {
        if (currentPlayer != null) {
            currentPlayer.setSurface(null);
        }
        releaseVideoSurface();
        videoTexture = new SurfaceTexture(textureId);
        videoTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                frameAvailable.set(true);
            }
        });
        videoSurface = new Surface(videoTexture);
        if (currentPlayer != null && hasMedia(currentClip)) {
            currentPlayer.setSurface(videoSurface);
        }
    }

    public SurfaceTexture getVideoSurfaceTexture() {
        return videoTexture;
    }

    /**
     * Whether there is something new to draw, and clears the mark: a decoded frame, or, for a clip
     * without media, the running clock.
     */
    public boolean isFrameAvailable() {
        boolean decoded = frameAvailable.getAndSet(false);
        return decoded || (currentClip != null && !controller.hasMedia() && controller.isPlaying());
    }

    /**
     * A negative id means the renderer has no overlay texture, and nothing is made.
     */
    public void setOverlayTextureId(int textureId) {
        if (textureId < 0) {
            return;
        }
        if (overlayPlayer != null) {
            overlayPlayer.setSurface(null);
        }
        releaseOverlaySurface();
        overlayTexture = new SurfaceTexture(textureId);
        overlaySurface = new Surface(overlayTexture);
        if (overlayPlayer != null) {
            overlayPlayer.setSurface(overlaySurface);
        }
    }

    public SurfaceTexture getOverlaySurfaceTexture() {
        return overlayTexture;
    }

    // ---- overlay ----

    /**
     * Gets the overlay player ready for a new source (see setDataSource).
     */
    public void prepareOverlay() {
        if (overlayPlayer == null) {
            overlayPlayer = new MediaPlayerWrapper("-overlay");
        } else {
            overlayPlayer.reset();
        }
        overlayPrepared = false;
        if (overlaySurface != null) {
            overlayPlayer.setSurface(overlaySurface);
        }
    }

    /**
     * Loads the overlay video at path into the overlay player, looping and silent, and starts it
     * if the clip is playing.
     */
    public void setDataSource(String path) throws IOException {
        if (overlayPlayer == null) {
            prepareOverlay();
        }
        overlayPlayer.setDataSource(path);
        overlayPlayer.prepare();
        overlayPlayer.setLooping(true);
        overlayPlayer.setVolume(0f, 0f);
        overlayPrepared = true;
        if (isPlaying()) {
            overlayPlayer.start();
        }
    }

    public void releaseOverlay() {
        if (overlayPlayer != null) {
            overlayPlayer.release();
            overlayPlayer = null;
        }
        overlayPrepared = false;
        releaseOverlaySurface();
    }

    private void startOverlay() {
        if (overlayPlayer != null && overlayPrepared) {
            overlayPlayer.start();
        }
    }

    private void pauseOverlay() {
        if (overlayPlayer != null && overlayPrepared) {
            overlayPlayer.pause();
        }
    }

    // ---- clips ----

    /**
     * Makes clip the current clip, stopped at its start. The clip prepared as the next one is
     * taken over without a new prepare.
     */
    public void setClip(VideoClip clip) throws IOException {
        if (clip != null && nextClip != null && nextClip.getId() == clip.getId()) {
            moveToNextClip();
            return;
        }
        if (currentPlayer != null && controller.isPlaying()) {
            controller.pause();
        }
        loadCurrent(clip);
    }

    /**
     * Loads clip into the current player, or onto the clock when it has no media.
     */
    private void loadCurrent(VideoClip clip) throws IOException {
        currentClip = clip;
        if (!hasMedia(clip)) {
            if (currentPlayer != null) {
                currentPlayer.reset();
            }
            controller.attach(null, clip != null ? clip.getDuration() : 0);
            return;
        }
        if (currentPlayer == null) {
            currentPlayer = createPlayer("-current");
        } else {
            currentPlayer.reset();
        }
        currentPlayer.setDataSource(clip.getFile());
        currentPlayer.prepare();
        if (videoSurface != null) {
            currentPlayer.setSurface(videoSurface);
        }
        applyVolume(currentPlayer, clip);
        controller.attach(currentPlayer, clip.getDuration());
    }

    /**
     * Prepares clip on the second player so that moveToNextClip can switch to it at once.
     */
    public void prepareNextClip(VideoClip clip) throws IOException {
        nextClip = clip;
        nextPrepared = false;
        if (!hasMedia(clip)) {
            return;
        }
        if (nextPlayer == null) {
            nextPlayer = createPlayer("-next");
        } else {
            nextPlayer.reset();
        }
        nextPlayer.setDataSource(clip.getFile());
        nextPlayer.prepare();
        applyVolume(nextPlayer, clip);
        nextPrepared = true;
    }

    /**
     * Makes the prepared next clip the current one, stopped; the old player is kept for the next
     * preparation. Returns false, changing nothing, when no next clip is prepared, and false with
     * no current clip left when the next clip cannot be loaded.
     */
    public boolean moveToNextClip() {
        if (nextClip == null) {
            return false;
        }
        if (controller.isPlaying()) {
            controller.pause();
        }
        MediaPlayerWrapper previous = currentPlayer;
        if (previous != null) {
            previous.setSurface(null);
            previous.reset();
        }
        VideoClip clip = nextClip;
        boolean prepared = nextPrepared;
        nextClip = null;
        nextPrepared = false;
        if (hasMedia(clip) && prepared) {
            currentPlayer = nextPlayer;
            nextPlayer = previous;
            if (videoSurface != null) {
                currentPlayer.setSurface(videoSurface);
            }
            controller.attach(currentPlayer, clip.getDuration());
            currentClip = clip;
            return true;
        }
        // Not prepared ahead (no media, or its preparation failed): loaded the ordinary way.
        try {
            loadCurrent(clip);
        } catch (IOException | RuntimeException e) {
            ErrorReporter.getInstance().report(e, VideoPlayback.class.getSimpleName());
            Logger.error(e);
            currentClip = null;
            controller.attach(null, 0);
            return false;
        }
        return true;
    }

    // ---- transport ----

    /**
     * Ignored while playback is disabled during a clip switch.
     */
    public void start() {
        if (!playbackEnabled || currentClip == null) {
            return;
        }
        controller.start();
        startOverlay();
    }

    public void pause() {
        controller.pause();
        pauseOverlay();
    }

    /**
     * Plays when stopped and stops when playing. Playing this way ends the silent preview set with
     * setMuted.
     */
    public void togglePlayback() {
        if (isPlaying()) {
            pause();
        } else {
            if (muted) {
                setMuted(false);
            }
            start();
        }
    }

    public void seekTo(int position) {
        controller.seekTo(position);
    }

    /**
     * The current clip will play again from its start.
     */
    public void startController() {
        controller.restart();
    }

    public void setLooping(boolean looping) {
        controller.setLooping(looping);
    }

    /**
     * While disabled, start does nothing and playback is stopped.
     */
    public void setPlaybackEnabled(boolean enabled) {
        playbackEnabled = enabled;
        if (!enabled && isPlaying()) {
            pause();
        }
    }

    /**
     * Silences the clip, for a preview frame that plays briefly before it pauses.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
        if (currentPlayer != null && hasMedia(currentClip)) {
            applyVolume(currentPlayer, currentClip);
        }
    }

    /**
     * volume is in percent; it applies at once when the clip is playing and whenever it is loaded.
     */
    public void setClipVolume(int clipId, int volume) {
        clipVolumes.put(clipId, volume);
        if (currentClip != null && currentClip.getId() == clipId && currentPlayer != null && hasMedia(currentClip)) {
            applyVolume(currentPlayer, currentClip);
        }
        if (nextClip != null && nextClip.getId() == clipId && nextPlayer != null && nextPrepared) {
            applyVolume(nextPlayer, nextClip);
        }
    }

    /**
     * Releases every player and both textures. The object cannot play afterwards.
     */
    public void releasePlayers() {
        controller.release();
        if (currentPlayer != null) {
            currentPlayer.release();
            currentPlayer = null;
        }
        if (nextPlayer != null) {
            nextPlayer.release();
            nextPlayer = null;
        }
        currentClip = null;
        nextClip = null;
        nextPrepared = false;
        releaseOverlay();
        releaseVideoSurface();
    }

    private MediaPlayerWrapper createPlayer(String tagSuffix) {
        MediaPlayerWrapper player = new MediaPlayerWrapper(tagSuffix);
        player.setOnCompletionListener(internalCompletion);
        player.setOnSeekCompleteListener(internalSeekComplete);
        return player;
    }

    private void applyVolume(MediaPlayerWrapper player, VideoClip clip) {
        float volume = 0f;
        if (!muted) {
            volume = clipVolumes.get(clip.getId(), clip.getVolume()) / 100f;
        }
        player.setVolume(volume, volume);
    }

    private static boolean hasMedia(VideoClip clip) {
        return clip != null && clip.getFile() != null && clip.isVideoFileExist();
    }

    private void releaseVideoSurface() {
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
        if (videoTexture != null) {
            videoTexture.release();
            videoTexture = null;
        }
        frameAvailable.set(false);
    }

    private void releaseOverlaySurface() {
        if (overlaySurface != null) {
            overlaySurface.release();
            overlaySurface = null;
        }
        if (overlayTexture != null) {
            overlayTexture.release();
            overlayTexture = null;
        }
    }
}
