/*
 * Previews a clip range by alternating two players: a MoviePlayerFragment placed in
 * gif_player_holder and an ImageSequencePlayer inflated from the layout. setup must run before the
 * other methods, because it stores the activity, clip, range and listeners and creates the
 * fragment that most methods dereference. When the movie finishes, boomerang mode hands over to
 * the sequence player, and otherwise the movie is restarted after 150 ms. When the sequence ends,
 * it hides itself and restarts the movie. The hostVisible and paused flags stop these hand-offs
 * while the host is hidden or playback is paused.
 */
package com.pribelio.app.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.fragment.MoviePlayerFragment;

import unnamed.ErrorReporter;
import unnamed.Logger;

public class GifPreviewPlayer extends RelativeLayout {

    public interface PlaybackRange {
        int getStart();
        int getEnd();
    }

    public interface PositionListener {
        void onPosition(long position);
    }

    /**
     * Set by pausePlayback and cleared when the movie starts, so a finish that arrives after a
     * pause does not restart anything.
     */
    private boolean paused = false;

    private ImageSequencePlayer sequencePlayer;
    private MoviePlayerFragment moviePlayer;
    private Handler handler = new Handler();
    private AppCompatActivity activity;
    private ImageSequencePlayer.FrameSource frameSource;
    private PositionListener positionListener;
    private VideoProject project;
    private VideoClip clip;
    private PlaybackRange range;
    private float playbackSpeed = 1;
    /**
     * Every hand-off callback and restart checks this flag first, so nothing restarts playback
     * while the host activity is hidden.
     */
    private boolean hostVisible = false;
    private boolean boomerangMode = false;

    public GifPreviewPlayer(Context context) {
        super(context);
        inflateLayout(context);
    }

    public GifPreviewPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public GifPreviewPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setBoomerangMode(boolean boomerangMode) {
        this.boomerangMode = boomerangMode;
    }

    public void setHostActivityVisibility(boolean value) {
        this.hostVisible = value;
    }

    /**
     * The speed is applied to both players, so alternating segments play at the same rate.
     * moviePlayer must already exist.
     */
    public void setPlaybackSpeed(float speed) {
        moviePlayer.getMediaState().setSpeed(speed);
        moviePlayer.getMediaState().applySettings();
        sequencePlayer.setPlayerSpeed(speed);
        playbackSpeed = speed;
    }

    /**
     * Initialises the sequence player and installs its callbacks. It is called from setFrameRange,
     * and without a frame source it does nothing.
     */
    private void setupPlayerCallback() {
        if (frameSource == null) return;
        sequencePlayer.initialize(activity, frameSource, 200);

        sequencePlayer.setPlayerCallback(new ImageSequencePlayer.PlaybackCallback() {
            @Override
            public void onPlaybackStarted() {
                // Keeps the movie aligned with the range start when the sequence takes over.
                moviePlayer.getPlayer().seekTo(range.getStart());
            }

            @Override
            public void onPlaybackEnded() {

                // Returns the view to the movie player unless the host is hidden or the activity
                // is finishing.
                if (!hostVisible) return;

                if (!activity.isFinishing()) {
                    sequencePlayer.setVisibility(INVISIBLE);
                    moviePlayer.startPlayback();
                }
            }

            @Override
            public void onFrame(long pos) {
                if (positionListener != null) positionListener.onPosition(pos);
            }
        });
    }

    /**
     * The movie loops from position 0 and does not autoplay, so playback begins only through
     * startPlayback calls from this class.
     */
    private void createMoviePlayer() {
        moviePlayer = new MoviePlayerFragment();
        moviePlayer.getMediaState().setInitialPosition(0);
        moviePlayer.getMediaState().setLooping(true);
        moviePlayer.getMediaState().setAutoPlay(false);
        moviePlayer.setProject(project);
        moviePlayer.setClip(clip);
        moviePlayer.setPlaybackListener(new MoviePlayerFragment.PlaybackListener() {
            @Override
            public void onPlaybackStart() {
                // The range start and end are passed to setLeftVolume and setRightVolume, the same
                // pairing setPlaybackRange uses.
                moviePlayer.setLeftVolume(range.getStart());
                moviePlayer.setRightVolume(range.getEnd());
                paused = false;
            }

            @Override
            public void onPlaybackStop() {

            }

            @Override
            public void onPlaybackFinished() {
                if (!hostVisible) return;
                if (paused) return;
                // In boomerang mode, the sequence player is shown and started with false.
                // Otherwise the movie is restarted after a short delay.
                if (boomerangMode) {
                    sequencePlayer.setVisibility(View.VISIBLE);
                    sequencePlayer.startPlayback(false);
                } else {
                    scheduleResume();
                }
            }

            @Override
            public void onPlayerPrepared() {
                // Applies the range once the player exists, because setPlaybackRange returns early
                // before that.
                setPlaybackRange(range.getStart(), range.getEnd());
            }

            @Override
            public void onPlaybackProgress(int position) {
                if (positionListener != null) positionListener.onPosition(position);
            }
        });

        replaceFragment(R.id.gif_player_holder, moviePlayer);
    }

    private void scheduleResume() {
        // Clears pending tasks first, so at most one delayed start is queued on this handler.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                moviePlayer.startPlayback();
            }
        }, 150);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        pausePlayback();
        moviePlayer.stopPlayback();
    }

    public void restart() {
        if (moviePlayer == null ||  moviePlayer.getPlayer() == null) return;

        // This task uses a new Handler, so release and scheduleResume cannot cancel it; the
        // hostVisible check inside it decides whether it runs.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!hostVisible) return;

                sequencePlayer.setVisibility(View.INVISIBLE);
                moviePlayer.getPlayer().seekTo(range.getStart());
                setPlaybackRange(range.getStart(), range.getEnd());
                moviePlayer.startPlayback();

            }
        }, 1000);
    }

    public void pausePlayback() {
        paused = true;
        if (sequencePlayer != null) {
            sequencePlayer.stopPlayback();
            sequencePlayer.setVisibility(View.INVISIBLE);
        }
        // Pauses the movie only if it exists and is playing. moviePlayer itself is dereferenced
        // unchecked.
        if (moviePlayer.getPlayer() != null && moviePlayer.getPlayer().isPlaying()) moviePlayer.pausePlayback();
    }

    public void resume() {
        scheduleResume();
    }

    public void setup(AppCompatActivity activity, VideoProject project, VideoClip clip, float playbackSpeed, ImageSequencePlayer.FrameSource frameSource, PositionListener positionListener, PlaybackRange range) {
        this.activity = activity;
        this.frameSource = frameSource;
        this.positionListener = positionListener;
        this.project = project;
        this.clip = clip;
        this.range = range;

        createMoviePlayer();
        setPlaybackSpeed(playbackSpeed);
    }

    /**
     * Pauses, moves the end bound and seeks there so the preview shows that frame. Any failure,
     * such as a null player, is logged and reported instead of being thrown. The range object is
     * not changed here.
     */
    public void setRangeEnd(long value) {

        if (moviePlayer == null)  return;

        pausePlayback();
        try {
            moviePlayer.setRightVolume((int) value);
            moviePlayer.getPlayer().seekTo(value);
            sequencePlayer.setPlaybackRange(range.getStart(),value, clip.getDuration());
        } catch (Exception e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, GifPreviewPlayer.class.getSimpleName());
        }
    }

    /**
     * A visible sequence player means a boomerang segment is running, so it is stopped and the
     * movie is resumed. Boomerang mode is always cleared.
     */
    public void stopPreview() {

        if (sequencePlayer.getVisibility() == VISIBLE) {
            pausePlayback();
            scheduleResume();
        }

        this.boomerangMode = false;
    }

    public void setRangeStart(long value) {
        if (moviePlayer == null)  return;

        pausePlayback();
        try {

            moviePlayer.setLeftVolume((int) value);
            moviePlayer.getPlayer().seekTo(value);
            sequencePlayer.setPlaybackRange(value,range.getEnd(), clip.getDuration());
        } catch (Exception e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, GifPreviewPlayer.class.getSimpleName());
        }
    }

    /**
     * Long positions are cast to int for the movie player. The sequence player gets the longs
     * along with the clip duration.
     */
    public void setPlaybackRange(long begin, long end) {
        if (moviePlayer == null || moviePlayer.getPlayer() == null) return;

        moviePlayer.setLeftVolume((int) begin);
        moviePlayer.setRightVolume((int) end);

        sequencePlayer.setPlaybackRange(begin,end,clip.getDuration());
    }

    public void setLoopedPlaybackRange(long begin, long end, int loops) {
        if (moviePlayer != null) moviePlayer.getMediaState().setLoopCount(loops);
        setPlaybackRange(begin, end);
    }

    /**
     * Each call re-runs setupPlayerCallback, which initialises the sequence player again before it
     * sets the range.
     */
    public void setFrameRange(int begin, int end) {
        setupPlayerCallback();
        sequencePlayer.setPlaybackRange(begin,end,clip.getDuration());
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.view_gifpreview_layout, this, true);
        sequencePlayer = (ImageSequencePlayer) root.findViewById(R.id.gif_sequence_player);
    }

    /**
     * The fragment is added rather than replaced, and only while the activity is neither finishing
     * nor destroyed.
     */
    private void replaceFragment(int layoutResourceId, Fragment fragment) {
        if (fragment != null && !activity.isFinishing() && !activity.isDestroyed()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.add(layoutResourceId, fragment);
            transaction.commit();
        }
    }

}
