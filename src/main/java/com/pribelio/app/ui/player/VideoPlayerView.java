/*
 * Hosts a video project's preview as a stack of a VideoView, a tinted overlay and a centred play
 * image, and plays the project's clips one after another. loadProject stores the project, copies
 * its clips into clipList and marks the view initialized. attachPlayer then wires the listeners
 * and builds a VideoPlayback and a MusicPlayer, and hands the current clip to the video view.
 * During playback a task posted on a Handler reads the player position every timerNotifyTime
 * milliseconds, reports it and keeps the music in step. CompletionHandler moves on to the next
 * clip, loops or finishes; it and stopPlayback serialize on a lock object that is also given to
 * the video view.
 */
package com.pribelio.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.SubtitleData;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.video.VideoView;
import com.pribelio.app.video.ViewGestureDetector;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.BaseTouchHandler;
import unnamed.ErrorReporter;
import unnamed.FilterFactory;
import unnamed.FilterType;
import unnamed.BaseGlFilter;
import unnamed.Logger;
import unnamed.MusicPlayer;
import unnamed.SamplerType;
import unnamed.TaskExecutor;
import unnamed.TransitionUtil;
import unnamed.VideoLayout;
import unnamed.VideoPlayback;
import unnamed.VideoSettings;

/**
 * Serves as the tap target of its own gesture detector and as the VideoView's listener, so taps
 * reach togglePlayback and surface events reach onReady, onPrepared and onPlayStarted.
 */
public class VideoPlayerView extends FrameLayout implements PlaybackListener, VideoView.VideoViewListener {
    /**
     * A NORMAL filter with an external OES sampler, used in place of currentFilter while the intro
     * clip or a transition clip is shown.
     */
    private final BaseGlFilter defaultFilter;
    /**
     * Passed to the video view in attachPlayer; stopPlayback and CompletionHandler.onCompletion
     * both synchronize on it, so pausing and clip advancing cannot interleave.
     */
    private Object lock;
    private Handler handler;
    /**
     * Built in initViews; each run reposts itself, so one startProgressUpdates call starts a chain
     * that lasts until stopProgressUpdates removes it or the task returns early.
     */
    private Runnable updateTimeTask;
    /**
     * Polling period of updateTimeTask in milliseconds, 100 unless changed by setTimerNotifyTime.
     */
    private int timerNotifyTime;
    private MediaPlayer.OnCompletionListener mCompletionListener;
    private PlayerStateListener playerViewListener;
    /**
     * Takes effect only together with looping and only when clipList holds exactly one clip; see
     * playClipAt.
     */
    private boolean loopSingleClip;
    private VideoView videoView;
    private VideoPlayback player;
    private VideoProject project;
    // the current active clip playing
    private VideoClip activeClip;
    // current clip which controls the time position
    private VideoClip currentClip;
    /**
     * Ordered working copy of the project's clips; when the theme has an intro, insertThemeClip
     * puts the intro clip at index 0. currentIndex and the first element of every positions array
     * index into this list.
     */
    private List<VideoClip> clipList;
    /**
     * Index of activeClip in clipList; setCurrentIndex turns -1 into 0 and clamps values past the
     * end, and only resetCurrentIndex stores -1.
     */
    private int currentIndex;
    /**
     * Position inside the active clip, in the units of the clip durations it is clamped against;
     * getAbsoluteCurrentTime adds the earlier clips' durations to it.
     */
    private int currentTime;
    /**
     * Position at which a clip starts when it is loaded; setStartTime also copies it into
     * currentTime.
     */
    private int startTime;
    /**
     * When non-zero, checkSeekPosition stops playback once the player position reaches it;
     * seekToClip sets it back to 0.
     */
    private int endTime;
    private boolean autoPlay;
    /**
     * Volatile because it is written from posted runnables and read by togglePlayback and
     * stopPlayback.
     */
    private volatile boolean paused;
    /**
     * While true, setControlsVisible keeps the play button and overlay hidden whatever it is
     * asked.
     */
    private boolean subtitleEditMode;
    private PlayerEventListener playerListener;
    private VideoSettings theme;
    /**
     * When true and there is no next clip to move to, CompletionHandler replays the current clip
     * instead of finishing.
     */
    private boolean looping;
    /**
     * Keeps CompletionHandler on the current clip and stops the polling task from syncing the
     * music position.
     */
    private boolean singleClipMode;
    private MusicPlayer backgroundMusic;
    private BaseGlFilter currentFilter;
    private ViewGestureDetector gestureDetector;
    /**
     * Handed to the video view's setPlaybackMuted in applyFilterState and reapplyFilters.
     */
    private boolean firstFrameEnabled;
    private boolean renderingEnabled;
    /**
     * Set by onPrepared; until then startClipPlayback skips the filter update, playClipAtStartTime
     * does not toggle playback, and isBusy reports true.
     */
    private boolean prepared;
    private ImageView playButton;
    private View overlay;
    /**
     * Makes onConfigurationChanged add its layout listener only once, however many configuration
     * changes arrive.
     */
    private boolean layoutListenerAdded;
    /**
     * Set by loadProject and cleared by release; release, pause and resume do nothing while it is
     * false, so a second release is harmless.
     */
    private boolean initialized;
    /**
     * When true, CompletionHandler reloads a clip after the last one finishes, so the preview is
     * ready to play again.
     */
    private boolean resetAfterFinish;
    /**
     * Executor on which PlaybackAsyncTask runs switchToClipIndex for resampled seeks.
     */
    private TaskExecutor asyncExecutor = new TaskExecutor();

    /**
     * Sets the same defaults as the attribute constructor: 100 ms polling, theme NONE,
     * firstFrameEnabled and resetAfterFinish on; initViews runs last and builds the child views.
     */
    public VideoPlayerView(Context context) {
        super(context);
        defaultFilter = createDefaultFilter();
        lock = new Object();
        handler = new Handler();
        timerNotifyTime = 100;
        mCompletionListener = new CompletionHandler();
        theme = VideoSettings.NONE;
        firstFrameEnabled = true;
        resetAfterFinish = true;
        initViews(context);
    }

    /**
     * Keep these defaults in step with the one-argument constructor; initViews must come last
     * because it creates videoView and updateTimeTask.
     */
    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultFilter = createDefaultFilter();
        lock = new Object();
        handler = new Handler();
        timerNotifyTime = 100;
        mCompletionListener = new CompletionHandler();
        theme = VideoSettings.NONE;
        firstFrameEnabled = true;
        resetAfterFinish = true;
        initViews(context);
    }

    /**
     * Builds the fallback filter kept in defaultFilter for the intro and transition clips.
     */
    private BaseGlFilter createDefaultFilter() {
        return FilterFactory.create(FilterType.NORMAL, SamplerType.SAMPLER_EXTERNAL_OES);
    }

    /**
     * Replaces clipList with a new list holding the project's clips, rather than clearing it in
     * place as rebuildClipList does.
     */
    private void reloadClipList() {
        clipList = new ArrayList<>();
        clipList.addAll(project.getClipList());
    }

    /**
     * Releases any previous player before creating the new one. The player must exist before
     * applyFilterState, which gives it to the video view, and the MusicPlayer must exist before
     * loadCurrentClip starts playback. Exceptions propagate to attachPlayer, which reports them.
     */
    private void preparePlayer() throws Exception {
        if (this.player != null) this.player.releasePlayers();
        player = new VideoPlayback(getContext());
        player.setCompletionListener(mCompletionListener);
        if (autoPlay) {
            playButton.setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);
        }
        backgroundMusic = new MusicPlayer(getContext(), project);
        applyFilterState();
        loadCurrentClip();
    }

    /**
     * Loads only a clip whose video file exists or that is a transition; otherwise nothing is
     * played. insertThemeClip may swap currentClip for the intro clip before it becomes activeClip
     * and is started at startTime.
     */
    private void loadCurrentClip() throws Exception {
        if (currentClip != null && (currentClip.isVideoFileExist() || currentClip.isTransition())) {
            insertThemeClip();

            activeClip = currentClip;
            playClipAt(currentClip, startTime);
            Logger.debug("player seek to " + startTime);
        }
    }

    /**
     * Chooses the filter for the video view from the clip at currentIndex: the intro clip at index
     * 0 and transition clips get defaultFilter with currentFilter disabled and a NORMAL
     * foreground; any other clip gets currentFilter enabled with its own foreground. With
     * currentIndex at -1 the video view is not given a filter here. The video view is left
     * invisible until setAspect sizes and shows it.
     */
    private void applyFilterState() {
        if (currentFilter == null)
            currentFilter = defaultFilter;

        if (getCurrentIndex() != -1) {
            boolean firstClip = currentIndex == 0 && theme.hasIntro();
            if (firstClip || isTransitionClipActive(clipList.get(getCurrentIndex()))) {
                videoView.initialize(defaultFilter, player, project);
                currentFilter.disable();
                setForegroundFilter(FilterType.NORMAL);
            } else {
                videoView.initialize(currentFilter, player, project);
                currentFilter.enable();
                setForegroundFilter(currentFilter.getFilterType());
            }
        }
        videoView.setPlaybackMuted(firstFrameEnabled);
        videoView.setRenderEnabled(renderingEnabled);
        videoView.setVideoTheme(theme);
        refreshProjectData();
        videoView.setVisibility(INVISIBLE);
    }

    /**
     * With an intro, the list is rebuilt from the project and the clip made by
     * VideoSettings.createIntroClip is put first and becomes currentClip, which shifts every other
     * clip up one index; without one, the project's video duration is shifted by 0.
     */
    private void insertThemeClip() {
        if (theme.hasIntro()) {
            rebuildClipList();
            clipList.add(0, VideoSettings.createIntroClip(project, theme));
            currentClip = clipList.get(0);
        } else {
            project.shiftVideoDuration(0);
        }
    }

    /**
     * The video view gets the project only after onPrepared; before that, applyFilterState hands
     * it the project through initialize.
     */
    private void setProject(VideoProject project) {
        this.project = project;
        if (prepared)
            videoView.applyProject(project);
    }

    /**
     * Resizes the surface for the project's orientation; runs from the layout listener on every
     * bounds change.
     */
    public void updateOrientation() {
        setAspect(project.getOrientation());
    }

    /**
     * Makes the same intro/transition choice as applyFilterState but swaps only the background
     * filter, so the video view is not set up again.
     */
    public void reapplyFilters() {
        refreshFilterIfIdle();
        videoView.setPlaybackMuted(firstFrameEnabled);
        videoView.setRenderEnabled(renderingEnabled);
        if (getCurrentIndex() != -1) {
            if (currentIndex == 0 && theme.hasIntro() || isTransitionClipActive(clipList.get(getCurrentIndex()))) {
                videoView.updateBackgroundFilter(defaultFilter);
                currentFilter.disable();
                setForegroundFilter(FilterType.NORMAL);
            } else {
                videoView.updateBackgroundFilter(currentFilter);
                currentFilter.enable();
                setForegroundFilter(currentFilter.getFilterType());
            }
        }
    }

    /**
     * Only the first run is scheduled here; updateTimeTask reposts itself afterwards.
     */
    private void startProgressUpdates() {
        handler.postDelayed(updateTimeTask, timerNotifyTime);
    }

    /**
     * Removes every pending post of the task, which ends the polling chain.
     */
    private void stopProgressUpdates() {
        handler.removeCallbacks(updateTimeTask);
    }

    /**
     * The first clip in the list uses its plain seconds-before offset and every other clip the
     * theme-aware one; with no active clip the offset is 0.
     */
    private int getActiveClipSecondsBefore() {
        return activeClip != null ? isFirstClip(activeClip) ? activeClip.getSecondsBefore() : activeClip.getThemeAwareSecondsBefore() : 0;
    }

    /**
     * An index of -1 is logged and becomes 0. With a project loaded, an index at or past the list
     * size is logged with each clip's position and order and clamped to the last index, e.g. 5 on
     * a three-clip list becomes 2; activeClip then follows the stored index.
     */
    private void setCurrentIndex(int index) {
        if (index == -1) {
            currentIndex = 0;
            Logger.error(new IllegalArgumentException("ERROR: setCurrentIndex(-1)"));
        } else {
            currentIndex = index;
        }

        if (project != null) {
            if (index >= clipList.size()) {
                StringBuilder sb = new StringBuilder("");
                for (VideoClip clip : clipList) {
                    sb.append(clipList.indexOf(clip)).append(", ")
                            .append(clip.getOrder()).append("; ");
                }
                Logger.warn("currentIndex=" + index + " >=mList.size()=" + clipList.size() + " ; mList (getOrder()): " + sb.toString());
                IndexOutOfBoundsException e = new IndexOutOfBoundsException("FIX ME");
                Logger.error(e);
                currentIndex = clipList.size() - 1;
            }
            activeClip = clipList.get(currentIndex);
            Logger.debug("current index  " + currentIndex + " before seconds " + activeClip.getThemeAwareSecondsBefore());
        }
    }

    public VideoClip getActiveVideoClip() {
        return activeClip;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    /**
     * Adds the durations of the clips before the active one, matched by id, to the position in
     * that clip. With durations 3000 and 5000 before it and currentTime 1200 the result is 9200;
     * if the active clip's id is not in the list, every clip's duration is added.
     */
    public long getAbsoluteCurrentTime() {
        if (getActiveVideoClip() == null) {
            return currentTime;
        }

        long allTimeBefore = 0;
        for (VideoClip clip : clipList) {
            if (clip.getId() == getActiveVideoClip().getId()) {
                break;
            }
            allTimeBefore += clip.getDuration();
        }

        return currentTime + allTimeBefore;
    }

    /**
     * Percentage of the project duration plus the intro duration of VideoSettings.getCurrent(),
     * truncated by integer division: 4500 of 8000 plus a 1000 intro gives 50. A zero project
     * duration returns 0.
     */
    public int getAbsolutePercentTime() {
        if (project.getDuration() == 0) return 0;
        return (int) (getAbsoluteCurrentTime() * 100 / (project.getDuration() + VideoSettings.getCurrent().getIntroDuration()));
    }

    private void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    /**
     * Reads the clip from the player, not the currentClip field, and is null before preparePlayer.
     */
    public VideoClip getCurrentClip() {
        return this.player != null ? this.player.getCurrentClip() : null;
    }

    /**
     * The clip's order is used as its index, so it must match the clip's position in clipList.
     */
    public void setClip(VideoClip clip) {
        this.currentClip = clip;
        if (clip != null) setCurrentIndex(clip.getOrder());
    }

    public int getStartTime() {
        return startTime;
    }

    /**
     * Moving the start also moves currentTime, so the next report starts from it.
     */
    public void setStartTime(int startTime) {
        this.startTime = startTime;
        setCurrentTime(this.startTime);
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setSubtitle(SubtitleData subtitle) {
        videoView.setCurrentSubtitle(subtitle);
    }

    /**
     * While a subtitle is edited on the video, playback stops and the play button with its
     * overlay stays hidden, so the text can be seen and moved; the video view keeps drawing, so
     * the text follows the finger. Afterwards they show again unless the player is playing.
     */
    public void setSubtitleEditMode(boolean editMode) {
        subtitleEditMode = editMode;
        if (editMode) {
            stopPlayback();
        }
        setControlsVisible(isPlaying());
    }

    /**
     * The overlay is turned on only for a non-NORMAL filter that has an overlay and only once a
     * player exists; the player prepares the overlay before its source is set. Failures are
     * reported and logged, and the overlay stays in whatever state was reached.
     */
    public void setForegroundFilter(FilterType foregroundFilter) {
        if (foregroundFilter == FilterType.NORMAL || player == null || !foregroundFilter.hasOverlay()) {
            videoView.setOverlayEnabled(false);
        } else {
            try {
                player.prepareOverlay();
                videoView.setOverlayEnabled(true);
                player.setDataSource(foregroundFilter.getOverlaySource(getContext()));
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e, VideoPlayerView.class.getSimpleName());
                Logger.error(e);
            }
        }
    }

    /**
     * Gives the filter to the video view as its background filter only.
     */
    private void setTextFilter(BaseGlFilter textFilter) {
        videoView.setBackgroundFilterOnly(textFilter);
    }

    /**
     * Points the transition renderer at the given filter type.
     */
    public void setTransitionFilter(FilterType transitionFilter) {
        videoView.getTextureRender().getTransitionRender().setFilterType(transitionFilter);
    }

    public BaseGlFilter getCurrentFilter() {
        return currentFilter;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        theme.hasIntro();
    }

    /**
     * The first configuration change registers a layout listener; afterwards any change in this
     * view's bounds resizes the surface for the project's orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!layoutListenerAdded) {
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) updateOrientation();
                }
            });
            layoutListenerAdded = true;
        }
    }

    /**
     * Releases the players and the video view before the view leaves its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    /**
     * Marks the gesture renderer as dragging on each move and clears it on release, then lets the
     * gesture detector consume the event before falling back to FrameLayout.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            videoView.getTextureRender().getGestureRender().setDragging(true);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            videoView.getTextureRender().getGestureRender().setDragging(false);
        }

        if (gestureDetector.handleTouch(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Pauses only the video view's rendering; the player and music are left as they are.
     */
    public void stopVideoRendering() {
        videoView.pausePlayback();
    }

    /**
     * Ignored until preparePlayer has created the music player.
     */
    public void setAudioList(Collection<AudioData> mAudioList) {
        if (this.backgroundMusic != null)
            this.backgroundMusic.setAudioList(mAudioList);
    }

    /**
     * Only stores the filter; it reaches the video view at the next applyFilterState,
     * reapplyFilters or clip change.
     */
    public void setBackgroundFilter(BaseGlFilter backgroundFilter) {
        this.currentFilter = backgroundFilter;
    }

    public void setAutoPlay(boolean val) {
        this.autoPlay = val;
    }

    /**
     * The first flag makes CompletionHandler replay the current clip at the end; the second, with
     * the first, makes the controller loop a lone clip.
     */
    public void setLooping(boolean looping, boolean looping_signle) {
        this.looping = looping;
        this.loopSingleClip = looping_signle;
    }

    public void setGlPlayerListener(PlayerEventListener listener) {
        this.playerListener = listener;
    }

    public void setVideoPlayerViewListener(PlayerStateListener listener) {
        this.playerViewListener = listener;
    }

    /**
     * Only reaches the current player; a player made later by preparePlayer gets just the
     * completion listener.
     */
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        if (this.player != null) {
            this.player.setSeekCompleteListener(listener);
        }
    }

    /**
     * Only stores the theme; setThemeAndReload also rebuilds the clip list and updates the video
     * view.
     */
    public void setTheme(VideoSettings theme) {
        this.theme = theme;
    }

    /**
     * The detector forwards gestures to the handler and needs the video view as the view they act
     * on.
     */
    public void setVideoTouchHandler(BaseTouchHandler touchHandler) {
        this.gestureDetector.setGestureListener(touchHandler);
        this.gestureDetector.setView(videoView);
    }

    public VideoPlayback getPlayer() {
        return this.player;
    }

    /**
     * The player of the project's sounds, made with the video player; null before that.
     */
    public MusicPlayer getMusicPlayer() {
        return backgroundMusic;
    }

    /**
     * Routes the default filter through setVideoFilter so the text, transition and foreground
     * parts are reset too.
     */
    public void resetVideoFilter() {
        setVideoFilter(defaultFilter);
    }

    /**
     * An index of -1 makes the filter methods skip their per-clip branch until a clip is selected
     * again.
     */
    @Deprecated
    public void resetCurrentIndex() {
        currentIndex = -1;
    }

    /**
     * Only stores the default filter; nothing is pushed to the video view.
     */
    public void resetBackgroundFilter() {
        currentFilter = defaultFilter;
    }

    @Override
    public VideoView getSurfaceView() {
        return this.videoView;
    }

    public int getTimerNotifyTime() {
        return timerNotifyTime;
    }

    public void setTimerNotifyTime(int timerNotifyTime) {
        this.timerNotifyTime = timerNotifyTime;
    }

    /**
     * Applies the filter to text, transitions and background at once, then picks the foreground by
     * clip: the intro clip at index 0 or a transition clip disables the filter and uses a NORMAL
     * foreground. refreshFilterIfIdle lets the filter redraw while stopped.
     */
    public void setVideoFilter(BaseGlFilter filter) {
        this.currentFilter = filter;
        setTextFilter(filter);
        setTransitionFilter(filter.getFilterType());
        videoView.updateBackgroundFilter(filter);
        boolean firstClip = currentIndex == 0 && theme.hasIntro();
        if (getCurrentIndex() != -1)
            if (firstClip || isTransitionClipActive(clipList.get(getCurrentIndex()))) {
                currentFilter.disable();
                setForegroundFilter(FilterType.NORMAL);
            } else {
                setForegroundFilter(filter.getFilterType());
            }
        refreshFilterIfIdle();
    }

    /**
     * Throws IndexOutOfBoundsException when clipList is empty.
     */
    public void playFirstClip() {
        switchToClip(clipList.get(0));
    }

    public void playCurrentClip() {
        switchToClip(currentClip);
    }

    // set up media clips list
    public void rebuildClipList() {
        clipList.clear();
        // With a project and a current clip, the whole project list is copied and currentClip is
        // replaced by the project's instance with the same id; with only a current clip, the list
        // holds just that clip.
        if (currentClip != null && project != null) {
            for (VideoClip clip : project.getClipList()) {
                if (clip.getId() == currentClip.getId()) {
                    // refresh current clip (for by ID comparison to working)
                    currentClip = clip;
                }
                clipList.add(clip);
            }
        } else if (currentClip != null) {
            clipList.add(currentClip);
        } else {
            // Marks the first iteration, so the project's first clip becomes currentClip.
            boolean level = true;
            for (VideoClip vc : project.getClipList()) {
                if (level) {
                    currentClip = vc;
                    level = false;
                }
                clipList.add(vc);
            }
        }
        Logger.debug("media list size " + clipList.size());
    }

    /**
     * A failed refresh is reported and logged, and the project keeps its old data. The project's
     * background colour array is cleared before it is read back for the texture renderer.
     */
    public void refreshProjectData() {
        try {
            project.refresh();
        } catch (SQLException e) {
            ErrorReporter.getInstance().report(e, VideoPlayerView.class.getSimpleName());
            Logger.error(e.toString());
        }
        project.setBackgroundColorArray(null);
        videoView.getTextureRender().setBackgroundColors(project.getBackgroundColorArray());
    }

    /**
     * A playing player that is not flagged as paused is stopped; otherwise player looping is
     * switched off and advanceToNextClip starts playback. Does nothing before a player exists.
     */
    @Override
    public void togglePlayback() {
        if (player != null) {
            if (player.isPlaying()
                    && !paused) {
                stopPlayback();
            } else {
                setPlayWhenReady(false);
                advanceToNextClip();
            }
        }
    }

    /**
     * Asks the video view to reset its filters.
     */
    public void stopVideoView() {
        videoView.resetFilters();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * True until the player exists and has prepared its first clip; taps and gestures wait for it.
     */
    public boolean isBusy() {
        return player == null || !prepared;
    }

    /**
     * Must follow loadProject, since preparePlayer builds the music player from the project.
     * Preparation errors are reported and logged, and onPlayerInitialized is still called
     * afterwards.
     */
    public void attachPlayer() {
        videoView.setLock(lock);
        gestureDetector.setTapListener(this);
        videoView.setVideoViewListener(this);
        videoView.setAutoPlay(autoPlay);
        playButton.setVisibility(paused ? GONE : VISIBLE);
        if (project != null) rebuildClipList();
        Logger.debug("init player");
        try {
            preparePlayer();
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, VideoPlayerView.class.getSimpleName());
            Logger.error(e);
        }

        if (playerViewListener != null) {
            playerViewListener.onPlayerInitialized();
        }
    }

    /**
     * After release, pause and resume do nothing until loadProject runs again.
     */
    public void release() {
        if (!initialized) return;
        initialized = false;
        if (player != null) {
            player.releasePlayers();
            player = null;
        }
        if (backgroundMusic != null)
            backgroundMusic.release();
        if (videoView != null)
            videoView.release();
    }

    /**
     * A player that is not playing turns auto-play off, so resuming later will not start it.
     * Playback stops before the GL view pauses, and errors from the view's pause are reported, not
     * thrown.
     */
    public void pause() {
        if (!initialized) return;
        if (player != null && !player.isPlaying()) {
            autoPlay = false;
            videoView.setAutoPlay(autoPlay);
        }
        stopPlayback();
        try {
            videoView.onPause();
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, VideoPlayerView.class.getSimpleName());
            Logger.error(e);
        }
    }

    /**
     * With auto-play on, the listener gets the stored currentTime again once the GL view resumes.
     */
    public void resume() {
        if (!initialized) return;
        try {
            videoView.onResume();
            if (autoPlay && playerListener != null) {
                playerListener.onTimeUpdate(currentTime);
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, VideoPlayerView.class.getSimpleName());
            Logger.error(e);
        }
    }

    /**
     * Under the lock it pauses the player if it is playing, ends polling, pauses the music, idles
     * the filter and pauses rendering. The control visibility change is queued with post so it
     * runs on the UI thread later, and the listener is told outside the lock.
     */
    public void stopPlayback() {
        synchronized (lock) {
            if (player != null &&
                    player.isPlaying()) {
                player.pause();
            }
            stopProgressUpdates();
            post(() -> setControlsVisible(paused));
            backgroundMusic.pause();
            currentFilter.onIdle();
            videoView.pausePlayback();
        }

        if (playerListener != null) playerListener.onPlaybackStopped();
    }

    /**
     * Lets the filter redraw its idle state whenever nothing is playing, including before a player
     * exists.
     */
    public void refreshFilterIfIdle() {
        if (player == null || !player.isPlaying()) {
            currentFilter.onIdle();
        }
    }

    /**
     * Starts or resumes playback rather than only moving on. It returns at once when the video
     * view should not render, and hides the controls.
     */
    public void advanceToNextClip() {
        if (!videoView.shouldRender()) return;
        post(() -> setControlsVisible(true));
        // if the clip was last and there is any clip left into playlist restart play
        if ((currentIndex + 1) == clipList.size() && clipList.size() > 1
                && ((player.getCurrentPosition() + 500 >= player.getDuration())
                        || player.getController().isCompleted()
        )) {
            // Restart branch: on the last clip of a multi-clip list within 500 of its end, e.g.
            // position 9600 of 10000, or with a completed controller, playback returns to clip 0
            // at startTime with clip 1 as the next clip.
            setCurrentIndex(0);

            player.pause();
            player.startController();

            try {
                VideoClip nextClip = (currentIndex + 1) < clipList.size() ? clipList.get(currentIndex + 1) : null;
                startClipPlayback(clipList.get(currentIndex), nextClip, startTime, false);
                currentTime = startTime;
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e, VideoPlayerView.class.getSimpleName());
                Logger.error(e);
            }
        }

        // The listener hears the time before the player toggles and polling and rendering resume.
        if (playerListener != null) playerListener.onTimeUpdate(currentTime);

        player.togglePlayback();
        startProgressUpdates();

        currentFilter.onPlay();
        videoView.resumePlayback();
    }

    /**
     * Resumes rendering only; the player is not started.
     */
    public void startVideo() {
        videoView.resumePlayback();
    }

    /**
     * Throws when the refresh fails. On success the current clip is reloaded from its start
     * through the reset path.
     */
    public void reloadProject() throws Exception {
        project.refresh();
        rebuildClipList();
        prepareClip(currentClip, true);
    }

    /**
     * True only while the player has a current clip and the clip passed in, not the player's clip,
     * is a transition clip.
     */
    private boolean isTransitionClipActive(VideoClip vClip) {
        return getCurrentClip() != null && vClip.isTransitionClip();
    }

    public void releaseVideoView() {
        videoView.release();
    }

    /**
     * Uses bicubic resampling by default.
     */
    public void setPositionInPercentage(float percent, boolean seekResample) {
        setPositionInPercentage(percent, seekResample, true);
    }

    /**
     * Stops playback, then maps the percentage: frame-based with no global theme, time-based
     * otherwise. The result holds the clip index, the time inside the clip and the clip's starting
     * offset; the listener hears it at once, with the last flag as exactSeek. With seekResample
     * the switch runs on asyncExecutor, otherwise here.
     */
    public void setPositionInPercentage(float percent, boolean seekResample, boolean bicubicResample) {
        if (player == null) return;

        stopPlayback();

        int[] positions;
        if (VideoSettings.getCurrent() == null || VideoSettings.getCurrent() == VideoSettings.NONE) {
            positions = positionToClip(percent);
        } else {
            positions = positionToClipByTheme(percent);
        }

        int timeToSeek = positions[1];

        if (playerListener != null) {
            playerListener.onPositionChanged(timeToSeek, positions[2], bicubicResample);
        }

        Logger.debug("setPositionInPercentage " + percent);

        if (seekResample) {
            new PlaybackAsyncTask().executeOnExecutor(asyncExecutor, positions[0], timeToSeek);
        } else {
            switchToClipIndex(positions[0], timeToSeek);
        }
    }

    /**
     * Starts the clip at startTime with player looping on and the first frame shown; once
     * prepared, a non-transition clip is also toggled into playback.
     */
    private void playClipAtStartTime(VideoClip clip) throws Exception {
        playClipAt(clip, startTime);
        player.setLooping(true);
        videoView.setShowFirstFrame(true);

        if (prepared && !TransitionUtil.isTransitionClip(clip)) {
            player.togglePlayback();
        }
    }

    /**
     * The clip given is the one after the new current clip; applyClipAt passes it with time 0 to
     * the video view.
     */
    private void playClipFromZero(VideoClip clip) {
        applyClipAt(0, clip);
    }

    /**
     * Starts polling and hides the controls once the player reports it has started.
     */
    @Override
    public void onPlayStarted() {
        startProgressUpdates();
        setControlsVisible(true);
    }

    /**
     * Marks the player prepared, which enables filter updates and auto-toggling in the methods
     * that check prepared.
     */
    @Override
    public void onPrepared() {
        prepared = true;
        if (playerViewListener != null) playerViewListener.onPlayerPrepared();
    }

    /**
     * True hides the play button and overlay and false shows them; subtitle edit mode forces them
     * hidden.
     */
    public void setControlsVisible(boolean visible) {
        visible |= subtitleEditMode;
        playButton.setVisibility(visible ? GONE : VISIBLE);
        overlay.setVisibility(visible ? GONE : VISIBLE);
    }

    /**
     * Compares ids with the list's first clip, which is the intro clip when one was inserted;
     * throws on an empty list.
     */
    private boolean isFirstClip(VideoClip vClip) {
        return vClip != null && vClip.getId() == clipList.get(0).getId();
    }

    /**
     * A paused flag hides the play button and overlay, the same way as a true argument to
     * setControlsVisible.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (playButton != null) {
            playButton.setVisibility(this.paused ? GONE : VISIBLE);
            overlay.setVisibility(this.paused ? GONE : VISIBLE);
        }
    }

    public void setFirstFrameEnabled(boolean enabled) {
        this.firstFrameEnabled = enabled;
    }

    /**
     * Pushed straight to the video view only once its texture renderer exists; otherwise
     * applyFilterState applies the stored value.
     */
    public void setRenderingEnabled(boolean enabled) {
        this.renderingEnabled = enabled;
        if (videoView != null && videoView.getTextureRender() != null) {
            videoView.setRenderEnabled(enabled);
        }
    }

    public void setResetAfterFinish(boolean resetAfterFinish) {
        this.resetAfterFinish = resetAfterFinish;
    }

    /**
     * Only the clip index from the frame-based mapping is used: that clip is reloaded and starts
     * at startTime, not at the percentage's time inside it. Does nothing on an empty list.
     */
    public void seekToPercent(float percent) {
        if (clipList.size() > 0) {
            int[] positions = positionToClip(percent);
            VideoClip clip = clipList.get(positions[0]);
            try {
                loadClip(clip, true, false);
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e, VideoPlayerView.class.getSimpleName());
                Logger.error(e);
            }
        }
    }

    /**
     * Reloads only when the clip differs from the one at currentIndex; for the same clip playback
     * is just stopped.
     */
    public void playClip(VideoClip clip) throws Exception {
        loadClip(clip, false, false);
    }

    /**
     * Must run before attachPlayer; also re-enables release, pause and resume.
     */
    public void loadProject(VideoProject project) {
        setProject(project);

        reloadClipList();
        initialized = true;
    }

    /**
     * Always reloads the clip and queues a seek to 0 after it.
     */
    public void playClipWithReset(VideoClip clip) throws Exception {
        prepareClip(clip, true);
    }

    public void playClipKeepPosition(VideoClip clip, boolean keepPositionIfSame) throws Exception {
        prepareClip(clip, keepPositionIfSame);
    }

    private void prepareClip(VideoClip clip, boolean keepPositionIfSame) throws Exception {
        loadClip(clip, keepPositionIfSame, true);
    }

    /**
     * Matches by id, so a fresh instance of a clip still finds its slot; returns -1 when absent.
     */
    private int indexOfClip(VideoClip videoClip) {
        for (int i = 0; i < clipList.size(); i++) {
            if (clipList.get(i).getId() == videoClip.getId())
                return i;
        }
        return -1;
    }

    /**
     * Keeps the GL context across pauses, then tells the listener the surface is ready.
     */
    @Override
    public void onReady() {
        videoView.setPreserveEGLContextOnPause(true);
        if (playerListener != null) playerListener.onSurfacePrepared();
    }

    /**
     * Seeks exactly and notifies the listener.
     */
    private void seekToPosition(int time) {
        seekAndNotify(time, true);
    }

    /**
     * Without an active clip, negative times become 0; with one, only the upper bound holds, e.g.
     * duration 4000 and time 5000 give 4000. The video view then seeks to the absolute time across
     * all earlier clips.
     */
    private void seekToTime(int time, boolean exactSeek) {
        currentTime = time > 0 ? time : 0;
        if (activeClip != null) {
            currentTime = time > activeClip.getDuration() ? activeClip.getDuration() : time;
        }
        if (videoView != null) videoView.seekTo(getAbsoluteCurrentTime(), exactSeek);
    }

    /**
     * Sets the player's looping flag from the argument; togglePlayback and switchToClip pass
     * false.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.player != null) {
            this.player.setLooping(playWhenReady);
        }
    }

    public void setSingleClipMode(boolean singleClipMode) {
        this.singleClipMode = singleClipMode;
    }

    /**
     * Stops the player and music, resets the start to 0, selects the clip and seeks to 0, then
     * registers a listener that resumes playback once the video view reports the switch. The
     * listener removes itself before resuming, so later switches do not restart playback through
     * it.
     */
    public void switchToClip(VideoClip clip) {
        paused = true;
        if (this.player != null && this.player.isPlaying()) {
            stopPlayback();
        }
        backgroundMusic.pause();
        startTime = 0;
        setClip(clip);
        seekToPosition(0);
        // resume playback once the video view has switched to the new clip
        videoView.setVideoClipSwitcherListener(new VideoView.ClipSwitcherListener() {
            @Override
            public void onClipSwitched() {
                videoView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            videoView.setVideoClipSwitcherListener(null);
                            paused = false;
                            if (player != null) {
                                setPlayWhenReady(false);
                                advanceToNextClip();
                            }
                        } catch (Exception e) {
                            ErrorReporter.getInstance().report(e, VideoPlayerView.class.getSimpleName());
                            Logger.error(e);
                        }
                    }
                });
            }
        });
        try {
            loadCurrentClip();
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, VideoPlayerView.class.getSimpleName());
            Logger.error(e);
        }
    }

    /**
     * Children are added as surface, overlay, then play button, so the button is drawn on top; the
     * surface starts centred and filling the view until resizeSurface changes it.
     */
    private void initViews(Context context) {
        final LayoutParams videoSurfaceLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        videoView = new VideoView(context);
        videoView.setLayoutParams(videoSurfaceLayoutParams);
        addView(videoView);

        overlay = new View(context);
        overlay.setBackgroundResource(R.color.video_player_overlay);
        addView(overlay);

        final int playPauseButtonSize = getResources().getDimensionPixelSize(R.dimen.video_player_button_size);
        final LayoutParams playPauseButtonLayoutParams = new FrameLayout.LayoutParams(
                playPauseButtonSize, playPauseButtonSize, Gravity.CENTER);


        playButton = new ImageView(context);
        playButton.setLayoutParams(playPauseButtonLayoutParams);
        playButton.setBackgroundResource(R.drawable.video_player_play_button);
        addView(playButton);

        gestureDetector = new ViewGestureDetector(context, new BaseTouchHandler(this), null);

        // Returns without reposting when the player has no clip or controller, which ends polling
        // until startProgressUpdates runs again.
        updateTimeTask = new Runnable() {
            public void run() {
                if (player == null || !player.hasClipAndController())
                    return;

                // Only the end-time check can be skipped inside it; the position below is still
                // reported.
                checkSeekPosition();

                // Non-exact seek that updates currentTime from the player's position and notifies
                // the listener.
                seekAndNotify(player.getCurrentPosition(), false);
                // Music is moved to the absolute time only when the player is not ready and not in
                // single-clip mode.
                if (!player.isReady() && !singleClipMode)
                    backgroundMusic.syncPosition(getAbsoluteCurrentTime());
                handler.postDelayed(this, timerNotifyTime);
            }
        };
    }

    /**
     * For non-transition clips, while a seek is pending and its target lies ahead of the current
     * position, the end-time check is skipped so a stale position does not end playback.
     * Otherwise, with endTime 6000 and position 6010, a stop and a completion notice are posted to
     * the UI thread.
     */
    private void checkSeekPosition() {
        if (!TransitionUtil.isTransitionClip(player.getCurrentClip())) {
            PlayerController controller = player.getController();
            if (controller.isSeeking() && controller.getLastSeekPosition() > controller.getCurrentPosition()) {
                Logger.debug("on change time current position %d; last seek to %d", controller.getCurrentPosition(), controller.getLastSeekPosition());
                return;
            }
        }

        if (currentClip != null && endTime != 0 && endTime <= player.getCurrentPosition()) {
            post(new Runnable() {
                @Override
                public void run() {
                    stopPlayback();
                    if (playerListener != null)
                        playerListener.onPlaybackCompleted();
                }
            });
        }
    }

    /**
     * Updates filters for the current index, then has the video view switch to the given clip at
     * the given time.
     */
    private void applyClipAt(final int time, final VideoClip nextClip) {
        updateFiltersForClip(currentIndex, nextClip);
        videoView.switchToClip(time, nextClip);
    }

    /**
     * Frame-based mapping. With 300 frames, 50% gives frame 150; a clip with 120 frames before it
     * and 60 of its own holds it, and at 40 per frame the time is (150-120)*40 = 1200. The result
     * is that clip's index, 1200 and its seconds-before offset. A frame past every clip, e.g. at
     * 100%, maps to the last clip at its full duration.
     */
    public int[] positionToClip(float percent) {
        // we get frames count to calculate
        int videoFramesCount = project.getVideoFramesCount();
        // current frame counter
        float currentClipFrame = videoFramesCount * percent / 100;
        // found active clip index
        int activeClipIndex = 0;
        for (VideoClip vc : clipList) {
            if (currentClipFrame >= vc.getFramesBefore()
                    && currentClipFrame < (vc.getFramesBefore() + vc.getVideoFrames().size())) {
                // get frame relative duration
                int result = (int) ((currentClipFrame - vc.getFramesBefore()) * vc.getFramesDuration());
                return new int[]{activeClipIndex, result, vc.getSecondsBefore()};
            }
            activeClipIndex++;
        }
        VideoClip vClip = clipList.get(clipList.size() - 1);
        return new int[]{this.clipList.size() - 1, vClip.getDuration(), vClip.getSecondsBefore()};
    }

    /**
     * Time-based mapping over project duration plus intro: 9000 plus 1000 at 35% gives 3500. With
     * offsets 0 (length 1000) and 1000 (length 4000) the second clip holds it, at 2500. The first
     * clip uses its plain offset and the others theme-aware ones; the local activeClip counter
     * hides the field.
     */
    public int[] positionToClipByTheme(float percent) {
        float currentClipTime = (project.getDuration() + VideoSettings.getCurrent().getIntroDuration()) * percent / 100;
        int activeClip = 0;
        for (VideoClip vClip : clipList) {
            int time = isFirstClip(vClip) ?
                    vClip.getSecondsBefore() : vClip.getThemeAwareSecondsBefore();

            if (currentClipTime >= time
                    && currentClipTime < time + vClip.getDuration()) {
                return new int[]{activeClip, (int) (currentClipTime - time), time};
            }
            activeClip++;
        }
        VideoClip vClip = clipList.get(clipList.size() - 1);
        return new int[]{clipList.size() - 1, vClip.getDuration(), vClip.getThemeAwareSecondsBefore()};
    }

    /**
     * Changes the existing layout params in place and asks for a new layout.
     */
    private void resizeSurface(int width, int height) {
        final FrameLayout.LayoutParams videoSurfaceLayoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();

        videoSurfaceLayoutParams.width = width;
        videoSurfaceLayoutParams.height = height;
        videoView.requestLayout();
    }

    /**
     * Resizes and shows the surface, then after 300 ms asks the video view to refresh and play if
     * it still exists.
     */
    public void setAspect(VideoLayout.Orientation orientation) {
        updateLayoutSize(orientation);
        videoView.setVisibility(VISIBLE);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoView != null)
                    videoView.refreshAndPlay();
            }
        }, 300);
    }

    /**
     * The list is a plain copy of the project's clips; insertThemeClip adds an intro clip on the
     * next loadCurrentClip.
     */
    public void setThemeAndReload(VideoSettings theme) {
        this.theme = theme;
        reloadClipList();
        videoView.applyTheme(theme);
    }

    /**
     * For another clip, the index is updated first; if the player's prepared next clip is not the
     * target, the video view does a full switch, otherwise applyClipAt reuses it. For the same
     * clip the player just seeks, with IllegalStateException reported. Both end with an exact
     * seekToTime, which updates currentTime and the video view. May run on asyncExecutor's thread.
     */
    private void switchToClipIndex(int seekToClipIndex, int timeOnClip) {
        if (this.player == null) return;

        long beginTime = System.currentTimeMillis();

        // if the now index is not equal previous set new one
        // and set command to renderer for callback drawing in OpenGL context
        if (currentIndex != seekToClipIndex) {
            Logger.debug("=== Another clip run");

            setCurrentIndex(seekToClipIndex);

            try {
                final VideoClip clipToSeek = clipList.get(seekToClipIndex);
                VideoClip nextClip;
                if (this.player.getNextClip() == null || clipToSeek.getId() != this.player.getNextClip().getId()) {
                    Logger.debug("... switch to next clip with player prepare");
                    // The clip after the new index, or null at the end of the list.
                    nextClip = clipList.size() > 1 && currentIndex + 1 < clipList.size() ? clipList.get(currentIndex + 1) : null;
                    startClipPlayback(clipList.get(seekToClipIndex), nextClip, timeOnClip, true);
                } else {
                    Logger.debug("... switch to next clip without player prepare");
                    nextClip = clipList.size() > 1 && currentIndex + 1 < clipList.size() ? clipList.get(currentIndex + 1) : null;
                    applyClipAt(timeOnClip, nextClip);
                }

                videoView.setShowFirstFrame(true);
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e, VideoPlayerView.class.getSimpleName());
                Logger.error(e);
            }
        } else {
            Logger.debug("current clip run");
            if (this.player != null) {
                try {
                    this.player.seekTo(timeOnClip);
                } catch (IllegalStateException e) {
                    ErrorReporter.getInstance().report(e, VideoPlayerView.class.getSimpleName());
                    Logger.error(e);
                }
            }
        }

        Logger.debug("time took " + (System.currentTimeMillis() - beginTime));
        seekToTime(timeOnClip, true);
    }

    /**
     * A true keepPositionIfSameClip forces a reload even for the same clip; a reload resets
     * currentTime to 0, stops playback, queues a seek to 0 when reset is set, and starts the clip
     * at startTime. Without a reload playback is only stopped. The controller is refreshed either
     * way.
     */
    private void loadClip(VideoClip clip, boolean keepPositionIfSameClip, boolean reset) throws Exception {
        // make seek to zero and start draw loop with default operations

        int nextClipIndex = indexOfClip(clip);
        boolean clipChanged = currentIndex != nextClipIndex;

        Logger.debug("Load clip id=" + clip.getId() + " pos=" + nextClipIndex);
        if (keepPositionIfSameClip || clipChanged) {
            setCurrentIndex(nextClipIndex);
            currentTime = 0;

            stopPlayback();
            if (reset) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        seekToPosition(0);
                    }
                });
            }
            playClipAtStartTime(clipList.get(nextClipIndex));
        } else {
            stopPlayback();
        }

        if (player != null && player.getController() != null)
            player.getController().refresh();
    }

    /**
     * The listener gets the clamped time with the active clip's offset.
     */
    private void seekAndNotify(int seekTo, boolean exactSeek) {
        seekToTime(seekTo, exactSeek);
        if (playerListener != null) {
            playerListener.onPositionChanged(currentTime, getActiveClipSecondsBefore(), exactSeek);
        }
    }

    /**
     * Before onPrepared the filters are left to applyFilterState; after it they are updated for
     * the clip before the video view switches.
     */
    private void startClipPlayback(VideoClip pendingClip, VideoClip nextPendingClip, int seekTo, boolean exactSeek) throws Exception {
        if (prepared)
            updateFiltersForClip(currentIndex, pendingClip);
        videoView.switchClip(pendingClip, nextPendingClip, seekTo, exactSeek);
    }

    /**
     * The listener receives the index passed in, which every caller takes from currentIndex after
     * any change to it. The intro test uses that argument, while the transition tests read
     * currentIndex.
     */
    private void updateFiltersForClip(int previousIndex, VideoClip pendingClip) {
        if (playerListener != null) playerListener.onClipChanged(previousIndex);
        setTextFilter(currentFilter);

        // The else-if below is reached only when its last term, no active transition, is true, so
        // it runs whenever this branch does not.
        boolean firstClip = previousIndex == 0 && theme.hasIntro();
        if (getCurrentIndex() != -1)
            if (firstClip || isTransitionClipActive(clipList.get(getCurrentIndex()))) { //меняем фильтр из-за перехода для следующего трек
                videoView.recreateTextures();
                videoView.updateBackgroundFilter(defaultFilter);
                if (currentFilter != null) {
                    currentFilter.disable();
                    setForegroundFilter(FilterType.NORMAL);
                }
            } else if (theme.hasIntro() && currentIndex == 1
                    || !theme.hasIntro() && currentIndex == 0
                    || !isTransitionClipActive(clipList.get(getCurrentIndex()))) {
                videoView.recreateTextures();
                videoView.updateBackgroundFilter(currentFilter);
                if (currentFilter != null) {
                    currentFilter.enable();
                    setForegroundFilter(currentFilter.getFilterType());
                }
                currentFilter.onPlay();
            }
    }

    /**
     * The renderer turns the texture by the negated angle and the video view redraws.
     */
    public void rotateTexture(int rotation) {
        videoView.getTextureRender().setRotation(-rotation);
        videoView.requestRefresh();
    }

    /**
     * -1 is FrameLayout's MATCH_PARENT. Landscape fills the parent width and scales the height: a
     * 1920x1080 size in a 1080-wide parent gives 1080*1080/1920 = 607. Square uses the parent's
     * smaller side for both; any other orientation fills the height and scales the width.
     */
    private void updateLayoutSize(VideoLayout.Orientation orientation) {
        int originalWidth = -1;
        int originalHeight = -1;
        Point size = VideoLayout.getInstance().getSize(orientation);
        View parent = (View) getParent();
        int maxWidth = parent.getWidth();
        int maxHeight = parent.getHeight();

        if (orientation == VideoLayout.Orientation.LANDSCAPE) {
            originalHeight = size.y * maxWidth / size.x;
        } else if (orientation == VideoLayout.Orientation.SQUARE) {
            originalWidth = Math.min(maxWidth, maxHeight);
            originalHeight = originalWidth;
        } else {
            originalWidth = size.x * maxHeight / size.y;
        }

        Logger.debug("Update video layout size: " + originalWidth + "x" + originalHeight + "; parent " + maxWidth + "x" + maxHeight);
        resizeSurface(originalWidth, originalHeight);
    }

    /**
     * The next clip is found by the clip's order plus one, not its list position. The controller
     * loops only a lone clip with both loop flags set.
     */
    private void playClipAt(VideoClip currentClip, int startTime) throws Exception {
        Logger.debug("Run video " + currentClip.getType() + " file=" + currentClip.getFile() + " volume=" + currentClip.getVolumeScale());
        VideoClip nextClip = clipList.size() > 1 && (currentClip.getOrder() + 1) < clipList.size() ? clipList.get(currentClip.getOrder() + 1) : null;
        startClipPlayback(currentClip, nextClip, startTime, false);
        player.getController().setLooping(clipList.size() == 1 && looping && loopSingleClip);
    }

    /**
     * playClip reloads only a different clip. The seek is posted so it runs after that load, and
     * only once the player has a clip and controller; it sets currentTime, seeks the player, and
     * reports the position exactly.
     */
    public void seekToClip(VideoClip clip, int timeToSeek) throws Exception {
        activeClip = clip;
        endTime = 0;
        playClip(clip);
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (player.hasClipAndController()) {
                        setCurrentTime(timeToSeek);
                        player.seekTo(timeToSeek);
                        seekToPosition(timeToSeek);
                    }
                } catch (Exception e) {
                    ErrorReporter.getInstance().report(e, VideoPlayerView.class.getSimpleName());
                    Logger.error(e);
                }
            }
        });
    }

    public void setPlayerController(PlayerController controller) {
    }

    /**
     * Ignored until preparePlayer has created the music player.
     */
    public void setSortedMusicList(List<AudioData> sortedList) {
        if (backgroundMusic != null) backgroundMusic.setAudioList(sortedList);
    }

    /**
     * Receives the playback events: clip changes, time updates, stop, completion, surface
     * readiness and position changes.
     */
    public interface PlayerEventListener {

        void onClipChanged(int clipIndex);

        void onTimeUpdate(int seekTo);

        void onPlaybackCompleted();

        void onSurfacePrepared();

        void onPlaybackStopped();

        /**
         * seekTo is the time inside the clip and secondsBefore that clip's starting offset.
         */
        void onPositionChanged(int seekTo, int secondsBefore, boolean exactSeek);
    }

    /**
     * onPlayerInitialized fires at the end of attachPlayer, onPlayerPrepared from onPrepared.
     */
    public interface PlayerStateListener {

        void onPlayerPrepared();
        void onPlayerInitialized();
    }

    /**
     * Runs under the shared lock. A looping MediaPlayer and a negative currentTime are ignored,
     * the latter logged. Otherwise it advances to the next clip unless in single-clip mode or on
     * the last clip, replays the current clip when looping, or finishes: controls, polling, music
     * and the listener are updated, and with resetAfterFinish a clip is reloaded.
     */
    private class CompletionHandler implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(final MediaPlayer mp) {
            synchronized (lock) {
                if (mp != null && mp.isLooping())
                    return;
                if (currentTime < 0) {
                    Logger.error("MediaPlayer onCompletion error!");
                    return;
                }
                if (singleClipMode == false
                        && clipList.size() > 1
                        && currentIndex >= 0
                        && currentIndex + 1 < clipList.size()) {
                    // The field is incremented first, and setCurrentIndex then updates activeClip
                    // for the new index.
                    setCurrentIndex(++currentIndex);
                    final VideoClip nextClip = (currentIndex + 1) < clipList.size() ? clipList.get(currentIndex + 1) : null;

                    playClipFromZero(nextClip);
                } else if (looping) {
                    playCurrentClip();
                } else {

                    setControlsVisible(paused);

                    stopProgressUpdates();
                    backgroundMusic.pause();

                    if (playerListener != null) playerListener.onPlaybackCompleted();

                    if (resetAfterFinish) {
                        final VideoClip clipToReloadFrom;

                        // On clip 0 the MediaPlayer's track info is read first; if that throws, it
                        // is reported and no clip is reloaded.
                        if (getCurrentIndex() == 0) {
                            try {
                                mp.getTrackInfo();
                            } catch (Exception e) {
                                ErrorReporter.getInstance().report(e, VideoPlayerView.class.getSimpleName());
                                Logger.error(e);
                                return;
                            }
                        }

                        // Single-clip mode reloads its own clip; otherwise playback returns to the
                        // first clip of the list.
                        if (singleClipMode) {
                            clipToReloadFrom = currentClip;
                        } else
                            clipToReloadFrom = clipList.get(0);

                        try {
                            playClipWithReset(clipToReloadFrom);
                        } catch (Exception e) {
                            ErrorReporter.getInstance().report(e, VideoPlayerView.class.getSimpleName());
                            Logger.error(e);
                        }
                    }
                }
            }

        }
    }

    /**
     * Runs switchToClipIndex off the UI thread; the parameters are the clip index and the time
     * inside it, and the result is not used.
     */
    private class PlaybackAsyncTask extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            switchToClipIndex(params[0], params[1]);
            return true;
        }
    }
}
