/*
 * Plays one video clip on a TextureView and reports progress to an optional PlaybackListener. When
 * the surface texture becomes available, preparePlayer builds a VideoPlayer on a Surface that
 * wraps it. It then sizes the view to the project orientation, applies a matrix for the clip's
 * aspect, rotation and flip, and starts a PlayerController, which stays paused unless the shared
 * PlaybackState is in auto-play. Taps toggle between startPlayback and pausePlayback, which keep
 * the playing flag, the play button and a 100 ms progress loop in step. onPause stops and releases
 * the controller, and onResume rebuilds the player while the surface is still ready.
 */
package com.pribelio.app.ui.fragment;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.dialog.DialogHelper;

import java.io.File;
import java.io.IOException;

import unnamed.ErrorReporter;
import unnamed.Logger;
import unnamed.PlaybackState;
import unnamed.VideoLayout;
import unnamed.VideoPlayer;

public class MoviePlayerFragment extends BaseFragment implements
        TextureView.SurfaceTextureListener, VideoPlayer.PlayerListener, View.OnClickListener {

    /**
     * Bound in onCreateView; hidden on start and shown again on pause or stop, but only outside
     * auto-play.
     */
    @BindView(R.id.ivPlayerActionPlay)
    ImageView mPlayBtn;
    @BindView(R.id.movie_texture_view)
    TextureView mTextureView;

    /**
     * Set by the surface-texture callbacks; onResume rebuilds the player only while this is true,
     * because preparePlayer wraps the TextureView's SurfaceTexture.
     */
    private boolean surfaceReady;
    private long playStartTime;
    /**
     * Holds what the fragment last asked for, not the player's own state; togglePlayback branches
     * on it, and onPlaybackStopped clears it.
     */
    private boolean playing;

    private VideoPlayer player;
    /**
     * Passed to every VideoPlayer built here; its auto-play and ready flags decide whether
     * playback starts by itself and whether taps do anything.
     */
    private PlaybackState mediaState = new PlaybackState();

    private File videoFile;
    private VideoClip clip;
    private VideoProject project;
    /**
     * Created in preparePlayer or lazily in startPlayback; onPause releases it without clearing
     * the field, and the next preparePlayer replaces it.
     */
    private VideoPlayer.PlayerController playerController;

    private PlaybackListener progressListener;
    private Handler progressHandler = new Handler();
    /**
     * Reports the position every 100 ms and reschedules itself only while a listener is set; the
     * position is cast to int before the division, so 12,345 becomes 12.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressListener != null) {
                progressListener.onPlaybackProgress((int) player.getCurrentPosition() / 1000);
                progressHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Kept here so preparePlayer can pass them to setRangeStart and setRangeEnd on each new player
     * it builds.
     */
    private int leftVolume;
    private int rightVolume;

    /**
     * Nothing is posted without a listener, so there is nothing to remove in that case.
     */
    private void stopProgressTimer() {
        if (progressListener != null) {
            progressListener.onPlaybackStop();
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    private void startProgressTimer() {
        if (progressListener != null) {
            progressListener.onPlaybackStart();
            progressHandler.postDelayed(progressRunnable, 100);
        }
    }

    private void notifyPlaybackStopped() {
        if (progressListener != null)
            progressListener.onPlaybackFinished();
    }

    public boolean isPlaying() {
        return (player != null && player.isPlaying());
    }

    /**
     * Pauses without releasing the controller, so the next startPlayback resumes it instead of
     * starting over.
     */
    public void pausePlayback() {
        playing = false;
        if (!getMediaState().isAutoPlay())
            mPlayBtn.setVisibility(View.VISIBLE);

        if (playerController != null)
            playerController.pause();

        stopProgressTimer();
    }

    /**
     * Records the start time for the log in onPlaybackStopped; a missing controller is created and
     * started, an existing one is resumed.
     */
    public void startPlayback() {
        mPlayBtn.setVisibility(View.GONE);
        playStartTime = System.currentTimeMillis();
        playing = true;
        if (playerController == null) {
            playerController = new VideoPlayer.PlayerController(player, this);
            playerController.start();
        }
        else {
            playerController.resume();
        }

        startProgressTimer();
    }

    /**
     * Unlike pausePlayback, this calls stop on the controller and leaves the playing flag as it
     * is.
     */
    public void stopPlayback() {
        if (!getMediaState().isAutoPlay())
            mPlayBtn.setVisibility(View.VISIBLE);

        if (playerController != null) {
            playerController.stop();
        }

        stopProgressTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees the player while the fragment is paused; onResume relies on preparePlayer to build
        // a new player and controller.
        if (playerController != null) {
            stopPlayback();
            playerController.release();
        }
    }

    @Override
    public void onResume() {
        Logger.info("PlayMovieActivity onResume");
        super.onResume();

        // Without a ready surface, onSurfaceTextureAvailable prepares the player later instead.
        if (surfaceReady) {
            preparePlayer();
        }
    }

    @Override
    public void onStart() { super.onStart(); }

    /**
     * Stores the value and forwards it to setRangeEnd on the current player, if there is one;
     * preparePlayer applies it again to later players.
     */
    public void setRightVolume(int volume) {
        this.rightVolume = volume;
        if (player != null)
            player.setRangeEnd(this.rightVolume);
    }

    /**
     * Same pattern as setRightVolume, but for setRangeStart.
     */
    public void setLeftVolume(int volume) {
        this.leftVolume = volume;
        if (player != null)
            player.setRangeStart(this.leftVolume);
    }

    @Override
    public void onClick(View v) {
        togglePlayback();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Logger.info("SurfaceTexture ready (" + width + "x" + height + ")");
        surfaceReady = true;
        preparePlayer();
        if (mediaState.isAutoPlay()) {
            // Auto-play starts 700 ms after preparing, and only if a player exists by then; a
            // failed preparePlayer leaves the previous player in the field.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (player != null)
                        startPlayback();
                }
            }, 700);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture; the flag keeps onResume
        // from building a player on it.
        surfaceReady = false;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

    /**
     * Landscape keeps the full width and derives the height, portrait keeps the full height and
     * derives the width, and square takes the shorter side. With a 1280x720 target and a view 1080
     * pixels wide, the landscape height is 1080 * 720 / 1280 = 607 after integer division.
     */
    public void updateTextureSize() {
        Point desiredResolution = VideoLayout.getInstance().getSize(project.getOrientation());
        int viewWidth = mTextureView.getWidth();
        int viewHeight = mTextureView.getHeight();

        int width, height;

        if (project.getOrientation() == VideoLayout.Orientation.LANDSCAPE) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Multiplying before dividing keeps integer arithmetic from truncating the ratio.
            height = viewWidth * desiredResolution.y / desiredResolution.x;
        }
        else if (project.getOrientation() == VideoLayout.Orientation.SQUARE) {
            width = Math.min(viewWidth, viewHeight);
            height = width;
        }
        else {
            width = viewHeight * desiredResolution.x / desiredResolution.y;
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        mTextureView.getLayoutParams().width = width;
        mTextureView.getLayoutParams().height = height;
        mTextureView.requestLayout();
    }

    /**
     * Does nothing until a player exists and the shared state reports ready.
     */
    public void togglePlayback() {
        if (player != null && mediaState.isReady()) {
            if (playing) {
                Logger.debug("stop video");
                pausePlayback();
            }
            else {
                Logger.debug("play video");
                startPlayback();
            }
        }
    }

    public VideoPlayer getPlayer() {
        return this.player;
    }

    public PlaybackState getMediaState() {
        return mediaState;
    }

    /**
     * Builds a new player on the current SurfaceTexture on every call; a null or missing file only
     * logs an error and leaves the existing player and controller untouched.
     */
    public void preparePlayer() {
        if (videoFile == null) {
            Logger.error("Video Clip is null");
        }
        else if (!videoFile.exists()) {
            Logger.error(getActivity().getString(R.string.msg_cannot_read_media_file));
        }
        else {
            SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
            Surface surface = new Surface(surfaceTexture);

            try {
                // If this throws, the new Surface is released and the method returns before any
                // controller is built.
                player = new VideoPlayer(videoFile, surface, mediaState);
            }
            catch (IOException e1) {
                Logger.error("Unable to play movie: %s", e1.getMessage());
                ErrorReporter.getInstance().logException(e1, MoviePlayerFragment.class.getSimpleName());
                surface.release();
                return;
            }
            // Reads the project, so setProject has to come before the surface appears.
            updateTextureSize();

            // Posted to the view's queue, so the size is read after this call returns and the
            // layout request can take effect.
            mTextureView.post(new Runnable() {
                @Override
                public void run() {
                    applyVideoTransform(player.getVideoWidth(), player.getVideoHeight(), player.getRotation());
                }
            });

            // Replaces any earlier controller; without auto-play the player starts paused, so a
            // later tap resumes it through startPlayback.
            playerController = new VideoPlayer.PlayerController(player, this);
            if (!getMediaState().isAutoPlay())
                player.setStartPaused(true);

            playerController.setAutoPlay(getMediaState().isAutoPlay());
            player.setRangeStart(leftVolume);
            player.setRangeEnd(rightVolume);

            playerController.start();

            if (progressListener != null)
                progressListener.onPlayerPrepared();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lets the hardware volume keys adjust the music stream while this activity is shown.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Registering the listener here, after the views are bound, is what later triggers
        // onSurfaceTextureAvailable and preparePlayer.
        mTextureView.setSurfaceTextureListener(this);
        mTextureView.setOnClickListener(this);
        mPlayBtn.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_movie_player, container, false);
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    public void setPlaybackListener(PlaybackListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Builds the TextureView matrix that fits the video's aspect into the view, then turns it by
     * the clip's own angle about the view center and mirrors it when the clip is flipped; the
     * rotation argument picks one of three scale branches.
     */
    private void applyVideoTransform(int width, int height, int rotation) {
        int viewWidth = mTextureView.getWidth();
        int viewHeight = mTextureView.getHeight();
        int initialRotation = clip == null ? 0 : clip.getRotateAngle();
        int newViewWidth, newViewHeight;

        // Calculate new view size to aspect ratio
        double aspect = (double) height / (double) width;

        // Keeps the view width unless the derived height does not fit. A 1920x1080 video in a
        // 1080x1920 view gives aspect 0.5625 and height 607, which fits, so the new size is
        // 1080x607.
        newViewWidth = viewWidth;
        newViewHeight = (int) ((double) viewWidth * aspect);
        if (viewHeight <= newViewHeight) {
            newViewHeight = viewHeight;
            newViewWidth = (int) ((double) viewHeight / aspect);
        }

        Matrix m = new Matrix();
        mTextureView.getTransform(m);

        // Scale
        float xRatio, yRatio;
        float offX, offY;

        if (rotation == 0) {
            // The ratios are relative to the full view, because the matrix scales content that is
            // stretched to the view size. In the example, xRatio is 1 and yRatio is 607 / 1920,
            // about 0.316.
            xRatio = (float) newViewWidth / (float) viewWidth;
            yRatio = (float) newViewHeight / (float) viewHeight;
            // Clip rotated by 90 or 270 degrees: compensate for the swapped sides
            if (initialRotation == 90 || initialRotation == 270) {
                xRatio *= (float) viewHeight / (float) viewWidth;
                yRatio *= (float) viewHeight / (float) viewWidth;
            }

            // Centers the scaled content. In the example, offX is 0 and offY is (1 - 0.316) / 2 *
            // 1920, roughly 657.
            offX = (1f - xRatio) / 2f * (float) viewWidth;
            offY = (1f - yRatio) / 2f * (float) viewHeight;

            m.setScale(xRatio, yRatio);
            m.postTranslate(offX, offY);

            Logger.debug("video=" + width + "x" + height +
                    " view=" + viewWidth + "x" + viewHeight +
                    " newView=" + newViewWidth + "x" + newViewHeight +
                    " off=" + offX + "," + offY +
                    "; ratio=" + xRatio + "," + yRatio +
                    " ; rotation=" + rotation);

        } else if (Build.VERSION.SDK_INT >= 21) {
            // Every non-zero rotation lands here on SDK 21 and up: the width ratio combines the
            // video and view aspects, and the height stays full.
            xRatio = ((float) height / (float) width);
            yRatio = 1f;

            // Calculate new view sizes from video size to fill the view
            xRatio *= (float) viewHeight / (float) viewWidth;

            // 180 degrees keeps the full width and scales the height instead
            if (rotation == 180) {
                xRatio = 1;
                yRatio = ((float) height / (float) width) * ((float) viewWidth / (float) viewHeight);
            }

            // Clip rotated by 90 or 270 degrees: compensate for the swapped sides
            if (initialRotation == 90 || initialRotation == 270) {
                // Divides by the same view-aspect factor that the rotation-0 branch multiplies by.
                xRatio /= (float) viewHeight / (float) viewWidth;
                yRatio /= (float) viewHeight / (float) viewWidth;
            }
            offX = viewWidth * ((1 - xRatio) / 2);
            offY = viewHeight * ((1 - yRatio) / 2);

            m.setScale(xRatio, yRatio);
            m.postTranslate(offX, offY);

            Logger.debug("video=" + width + "x" + height +
                    " view=" + viewWidth + "x" + viewHeight +
                    " newView=" + newViewWidth + "x" + newViewHeight +
                    " off=" + offX + "," + offY +
                    "; ratio=" + xRatio + "," + yRatio +
                    " ; rotation=" + rotation);

        } else {
            // Older SDKs: scale with swapped axes and rotate by 90 degrees around the view center
            xRatio = ((float) newViewWidth / (float) viewWidth) * ((float) viewHeight / (float) viewWidth);
            // Before SDK 21, every non-zero rotation gets a 90-degree turn, so both ratios also
            // carry the view aspect, since width and height swap after turning.
            yRatio = ((float) newViewHeight / (float) viewHeight) * ((float) viewHeight / (float) viewWidth);
            // Clip rotated by 90 or 270 degrees: compensate for the swapped sides
            if (initialRotation == 90 || initialRotation == 270) {
                xRatio /= (float) viewHeight / (float) viewWidth;
                yRatio /= (float) viewHeight / (float) viewWidth;
            }
            // The offsets use the swapped ratios, matching the swapped arguments to setScale.
            offX = (1f - yRatio) / 2f * (float) viewWidth;
            offY = (1f - xRatio) / 2f * (float) viewHeight;

            m.setScale(yRatio, xRatio);
            // preRotate applies the quarter turn before the scale, about the view center.
            m.preRotate(90, mTextureView.getWidth() / 2, mTextureView.getHeight() / 2);
            m.postTranslate(offX, offY);

            Logger.debug("video=" + width + "x" + height +
                    " view=" + viewWidth + "x" + viewHeight +
                    " newView=" + newViewWidth + "x" + newViewHeight +
                    " off=" + offX + "," + offY +
                    "; ratio=" + yRatio + "," + xRatio +
                    " ; rotation=" + rotation);
        }

        // Rotate
        m.postRotate(initialRotation, viewWidth / 2, viewHeight / 2);

        // The matrix now also carries the clip's rotation; the flip is applied separately as a
        // view scaleX of -1.
        mTextureView.setTransform(m);
        mTextureView.setScaleX(clip != null && clip.isFlipped() ? -1f : 1f);
        mTextureView.invalidate();
    }

    // VideoPlayer callbacks

    @Override
    public void onPlaybackStopped() {
        // Logs the milliseconds since the last startPlayback and resets the flag and button, then
        // reports onPlaybackFinished instead of onPlaybackStop.
        Logger.info("playback stopped " + (System.currentTimeMillis() - playStartTime));

        playing = false;
        if (!mediaState.isAutoPlay())
            mPlayBtn.setVisibility(View.VISIBLE);

        notifyPlaybackStopped();
    }

    @Override
    public void onAudioError(Exception error) {
        // The dialog is posted only when getView() is non-null; otherwise the error is not shown.
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessage(
                            getActivity(),
                            R.string.error,
                            R.string.movie_player_error_audio,
                            null);
                }
            });
        }
    }

    @Override
    public void onVideoError(Exception error) {
        // Same handling as onAudioError, but with the video error message.
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showMessage(
                            getActivity(),
                            R.string.error,
                            R.string.movie_player_error_video,
                            null);
                }
            });
        }
    }

    //
    // Config setters
    //

    public void setClip(VideoClip clip) {
        // Only a non-null clip changes videoFile; applyVideoTransform treats a null clip as
        // rotation 0 and not flipped.
        this.clip = clip;
        if (clip != null) {
            this.videoFile = new File(clip.getFile());
        }
    }

    public void setProject(VideoProject project) {
        this.project = project;
    }

    /**
     * Start, stop and progress pair with the progress loop, where progress is the position divided
     * by 1000; finished comes from the player's stop callback, and prepared follows each
     * successful preparePlayer.
     */
    public interface PlaybackListener {
        void onPlaybackStart();
        void onPlaybackProgress(int progress);
        void onPlaybackFinished();
        void onPlaybackStop();
        void onPlayerPrepared();
    }
}
