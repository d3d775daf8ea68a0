package unnamed;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

/**
 * Plays one video file onto a Surface, within a range of it, at the speed, looping and start
 * position of its PlaybackState. A PlayerController starts, pauses and stops it and reports to a
 * PlayerListener on the main thread.
 */
public class VideoPlayer {
    /** How often the position is checked against the end of the range, in milliseconds. */
    private static final int RANGE_CHECK_MS = 30;

    private final MediaPlayer mediaPlayer;
    private final PlaybackState state;
    private final int videoWidth;
    private final int videoHeight;
    private final int rotation;
    private int rangeStart;
    /** End of the range in milliseconds; 0 means the end of the file. */
    private int rangeEnd;
    private boolean startPaused;
    private boolean released;

    /**
     * Prepares the file at once; an unreadable file throws IOException.
     */
    public VideoPlayer(File videoFile, Surface surface, PlaybackState state) throws IOException {
        this.state = state;
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(videoFile.getPath());
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        rotation = readRotation(videoFile);
        state.setReady(true);
    }

    private static int readRotation(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return value != null ? Integer.parseInt(value) : 0;
        } catch (RuntimeException e) {
            Logger.warn("video rotation unknown: " + e.getMessage());
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing is left to free if release itself fails.
            }
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * The rotation stored in the file, in degrees.
     */
    public int getRotation() {
        return rotation;
    }

    public boolean isPlaying() {
        return !released && mediaPlayer.isPlaying();
    }

    public long getCurrentPosition() {
        return released ? 0 : mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return released ? 0 : mediaPlayer.getDuration();
    }

    /**
     * Seeks to the frame at or nearest to position, in milliseconds.
     */
    public void seekTo(long position) {
        if (released) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
        } else {
            mediaPlayer.seekTo((int) position);
        }
    }

    /**
     * Start of the played range in milliseconds.
     */
    public void setRangeStart(int rangeStart) {
        this.rangeStart = Math.max(0, rangeStart);
    }

    /**
     * End of the played range in milliseconds; 0 plays to the end of the file.
     */
    public void setRangeEnd(int rangeEnd) {
        this.rangeEnd = Math.max(0, rangeEnd);
    }

    int getRangeStart() {
        return rangeStart;
    }

    int getRangeEnd() {
        return rangeEnd > 0 ? Math.min(rangeEnd, getDuration()) : getDuration();
    }

    /**
     * With true, the controller's start shows the first frame and waits instead of playing.
     */
    public void setStartPaused(boolean startPaused) {
        this.startPaused = startPaused;
    }

    boolean isStartPaused() {
        return startPaused;
    }

    PlaybackState getState() {
        return state;
    }

    MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    void release() {
        if (!released) {
            released = true;
            state.setReady(false);
            mediaPlayer.release();
        }
    }

    boolean isReleased() {
        return released;
    }

    /**
     * What the player reports; every call comes on the main thread.
     */
    public interface PlayerListener {
        /**
         * Playback ended: the range was played through (with all its loops) or stop was called.
         */
        void onPlaybackStopped();

        void onAudioError(Exception error);

        void onVideoError(Exception error);
    }

    /**
     * Runs a VideoPlayer: start prepares the first frame and plays (unless the player starts
     * paused), the range end loops or stops playback, and the PlaybackState's speed is applied
     * whenever it changes.
     */
    public static class PlayerController {
        private final VideoPlayer player;
        private final PlayerListener listener;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private int loopsPlayed;

        private final Runnable rangeCheck = new Runnable() {
            @Override
            public void run() {
                checkRangeEnd();
            }
        };

        public PlayerController(VideoPlayer player, PlayerListener listener) {
            this.player = player;
            this.listener = listener;
            player.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onRangeEnd();
                }
            });
            player.getMediaPlayer().setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    handler.removeCallbacks(rangeCheck);
                    PlayerController.this.listener.onVideoError(new IOException("media player error " + what + "/" + extra));
                    return true;
                }
            });
            player.getState().setSettingsListener(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (PlayerController.this.player.isPlaying()) {
                                applySpeed();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Without auto-play the player starts paused on its first frame.
         */
        public void setAutoPlay(boolean autoPlay) {
            player.setStartPaused(!autoPlay);
        }

        /**
         * Goes to the start position and plays, or only shows that frame when the player starts
         * paused; a later resume then plays.
         */
        public void start() {
            if (player.isReleased()) {
                return;
            }
            loopsPlayed = 0;
            int initial = player.getState().getInitialPosition();
            player.seekTo(Math.max(initial, player.getRangeStart()));
            if (player.isStartPaused()) {
                player.setStartPaused(false);
                return;
            }
            play();
        }

        /**
         * Plays on from where playback paused; at or past the range end it starts the range
         * again.
         */
        public void resume() {
            if (player.isReleased()) {
                return;
            }
            long position = player.getCurrentPosition();
            if (position < player.getRangeStart() || position >= player.getRangeEnd()) {
                player.seekTo(player.getRangeStart());
                loopsPlayed = 0;
            }
            play();
        }

        public void pause() {
            handler.removeCallbacks(rangeCheck);
            if (player.isPlaying()) {
                player.getMediaPlayer().pause();
            }
        }

        /**
         * Stops playback and goes back to the start of the range.
         */
        public void stop() {
            if (player.isReleased()) {
                return;
            }
            pause();
            player.seekTo(player.getRangeStart());
            loopsPlayed = 0;
            listener.onPlaybackStopped();
        }

        /**
         * Frees the player; the controller can do nothing afterwards.
         */
        public void release() {
            handler.removeCallbacksAndMessages(null);
            player.getState().setSettingsListener(null);
            player.release();
        }

        private void play() {
            player.getMediaPlayer().start();
            applySpeed();
            handler.removeCallbacks(rangeCheck);
            handler.postDelayed(rangeCheck, RANGE_CHECK_MS);
        }

        private void applySpeed() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }
            try {
                MediaPlayer mp = player.getMediaPlayer();
                PlaybackParams params = mp.getPlaybackParams().setSpeed(player.getState().getSpeed());
                mp.setPlaybackParams(params);
            } catch (RuntimeException e) {
                // The sound cannot follow this speed; the picture plays on.
                listener.onAudioError(e);
            }
        }

        private void checkRangeEnd() {
            if (!player.isPlaying()) {
                return;
            }
            if (player.getCurrentPosition() >= player.getRangeEnd()) {
                onRangeEnd();
            } else {
                handler.postDelayed(rangeCheck, RANGE_CHECK_MS);
            }
        }

        /**
         * A looping state plays the range again until its loop count is used up; otherwise
         * playback stops.
         */
        private void onRangeEnd() {
            if (player.isReleased()) {
                return;
            }
            PlaybackState state = player.getState();
            loopsPlayed++;
            if (state.isLooping() && (state.getLoopCount() <= 0 || loopsPlayed < state.getLoopCount())) {
                player.seekTo(player.getRangeStart());
                play();
            } else {
                stop();
            }
        }
    }
}
