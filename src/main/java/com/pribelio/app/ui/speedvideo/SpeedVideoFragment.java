/*
 * Screen that lets the user choose a playback speed for one clip of the active project, preview
 * it, and rewrite the clip at that speed. When the base class reports the player ready, the
 * project and clip are loaded, timeline frames are requested, a MoviePlayerFragment is added, and
 * the trim handles and speed seek bar are wired up. Seek bar moves update speedFactor and the
 * preview speed, and trim callbacks seek the player and refresh the three captions. Done copies
 * the trim range and, unless the speed is 1.0, runs AdjustSpeedTask. That task transcodes in the
 * background, swaps the clip's file and duration, and rebuilds the preview if it fails or is
 * cancelled.
 */
package com.pribelio.app.ui.speedvideo;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoClipManager;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.common.widget.trimtimeline.TrimVideoTimelineView;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.ui.fragment.MoviePlayerFragment;
import com.pribelio.app.ui.player.VideoPlayerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import unnamed.AudioTrackEditor;
import unnamed.BaseEditFragment;
import unnamed.DensityUtil;
import unnamed.ErrorReporter;
import unnamed.ErrorType;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.MediaFileUtils;
import unnamed.ProjectManager;
import unnamed.TimeFormatter;
import unnamed.TimeRangeSpeed;
import unnamed.VideoTranscoder;

/**
 * Acts as the TrimViewListener for trimView, so handle drags and range changes on the timeline
 * arrive in the onStartTrimChanged, onEndTrimChanged, onTrimRangeChanged, onPositionChanged and
 * onHandleMoved callbacks below.
 */
public class SpeedVideoFragment extends BaseEditFragment implements TrimVideoTimelineView.TrimViewListener {

    @BindView(R.id.rootView)
    ViewGroup rootView;
    @BindView(R.id.sbAdjustSpeed)
    SeekBar adjustSpeedSeekBar;
    @BindView(R.id.speed_video_timeline_view)
    TrimVideoTimelineView trimView;
    @BindView(R.id.tvSpeedValue)
    TextView mTvSpeedValue;
    @BindView(R.id.edit_subscreen_done_button)
    View doneButton;
    @BindView(R.id.trim_caption_left)
    TextView trimCaptionLeftTextView;
    @BindView(R.id.trim_caption_center)
    TextView trimCaptionCenterTextView;
    @BindView(R.id.trim_caption_right)
    TextView trimCaptionRightTextView;

    @BindView(R.id.speed_video_timeline_placeholder)
    ViewGroup adViewGroup;

    private Unbinder unbinder;
    private MoviePlayerFragment moviePlayerFragment;
    /**
     * Posted with a two second delay after the left handle moves. It is removed by stopPlayback
     * and onPlaybackStop, so it only fires if playback was not stopped in the meantime.
     */
    private Runnable pointerResetTask;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. Both
     * the delayed start and the pointer reset touch views and the player through it.
     */
    private Handler handler = new Handler();
    private VideoProject videoProject;
    private VideoClip videoClip;

    /**
     * Copied from trimView in applySpeedChange before the task starts, so the background thread
     * reads a fixed range instead of querying the view.
     */
    private int endTrim;
    private int startTrim;

    /**
     * Playback speed factor applied to the clip.
     */
    private float speedFactor = 1.0f;

    /**
     * Frame loading is paused before the base close runs, and the preview fragment is removed
     * after it.
     */
    @Override
    protected void onClose() {
        trimView.pauseFrameLoading();
        super.onClose();
        releasePlayer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        Logger.debug("on destroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("on pause");
        trimView.pauseFrameLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("on resume");
        trimView.resumeFrameLoading();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info("Adjust Clip Speed page");
        // Stays disabled until the first user move of the speed seek bar, or until
        // setPlaybackControlsEnabled(true) enables it.
        doneButton.setEnabled(false);
        // Jumps the preview back to the start trim and hides the pointer. It does nothing once the
        // player has been released.
        pointerResetTask = () -> {
            if (moviePlayerFragment != null) {
                onPositionChanged(trimView.getStartTrim());
                trimView.setPointerVisible(false);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                               ViewGroup container,
                               Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_speed_video, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    protected void onPlayerReady(VideoPlayerView playerView) {
        loadVideoProject();
        // loadVideoProject has already called close() in this case, so returning here just leaves
        // the screen to close without building the player or the timeline.
        if (videoProject == null) {
            return;
        }
        initScreen();
        trimView.loadClipFrames(videoClip);
        initPlayerFragment();
        setupTrimView();
        setupSpeedSeekBar();
    }
    @Override
    protected ViewGroup getAdContainer() {
        return adViewGroup;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.adjust_speed_title);
    }

    /**
     * Also called again after a failed or cancelled AdjustSpeedTask, because onPreExecute released
     * the player. Applying speedFactor here means a rebuilt preview keeps the speed the user
     * picked. The listener shows the pointer during playback, moves it with progress, hides it at
     * the end, and cancels a pending pointer reset on stop.
     */
    protected void initPlayerFragment() {
        moviePlayerFragment = new MoviePlayerFragment();
        moviePlayerFragment.setProject(videoProject);
        moviePlayerFragment.setClip(videoClip);

        setPlayerSpeed(speedFactor);
        moviePlayerFragment.setPlaybackListener(new MoviePlayerFragment.PlaybackListener() {
            @Override
            public void onPlaybackStart() {
                if (trimView != null) {
                    trimView.setPointerVisible(true);
                }
            }

            @Override
            public void onPlaybackFinished() {
                if (trimView != null) {
                    trimView.setPointerVisible(false);
                }
            }

            @Override
            public void onPlaybackStop() {
                handler.removeCallbacks(pointerResetTask);
            }

            @Override
            public void onPlaybackProgress(int millis) {
                if (trimView != null) {
                    trimView.setPointerPosition(millis);
                }
            }

            @Override
            public void onPlayerPrepared() {}
        });
        addFragment(R.id.flPlayerContainer, moviePlayerFragment);
        setPlaybackControlsEnabled(true);
    }

    private void setupSpeedSeekBar() {
        mTvSpeedValue.setText(formatSpeed(speedFactor));

        adjustSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Programmatic progress changes are ignored. Only a user drag changes the speed
                // and enables Done.
                if (fromUser) {
                    if (!doneButton.isEnabled()) {
                        doneButton.setEnabled(true);
                    }

                    // The midpoint 50 maps to 1.0. Above it the range widens to 3.0: progress 75
                    // gives 25*2/50+1 = 2.0, and 100 gives 3.0. Below it the range drops linearly
                    // to 0.3: progress 25 gives 25*0.7/50+0.3 = 0.65, and 0 gives 0.3.
                    if (progress >= 50) {
                        speedFactor = ((progress - 50.0f) * 2.0f / 50.0f + 1.0f);
                    } else {
                        speedFactor = (progress * 0.7f / 50.0f + 0.3f);
                    }
                    // For example, progress 33 yields 0.762, which becomes 76.2, rounds to 76, and
                    // ends up as 0.76.
                    speedFactor = Math.round(speedFactor * 100) / 100f; // rounding to 2 decimal places.
                    mTvSpeedValue.setText(formatSpeed(speedFactor));
                    // The speed is only pushed to the preview when the player and its media state
                    // exist. Otherwise the new value is kept in speedFactor and just logged.
                    if (moviePlayerFragment != null && moviePlayerFragment.getMediaState() != null) {
                        setPlayerSpeed(speedFactor);
                        Logger.debug("set new speed " + speedFactor);
                    } else {
                        Logger.info("video player fragment is null");
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Shows one decimal, so 0.76 is displayed as "0.8x". Locale.US keeps the decimal point a dot
     * regardless of device locale.
     */
    private String formatSpeed(float speed) {
        return String.format(Locale.US, "%.1fx", speed);
    }

    private void setPlayerSpeed(float speed) {
        moviePlayerFragment.getMediaState().setSpeed(speed);
        moviePlayerFragment.getMediaState().applySettings();
    }

    /**
     * The trim range starts as the whole clip. A clip of 8000 ms begins with handles at 0 and
     * 8000, and the captions read 0, 8000 and 8000 ms.
     */
    private void setupTrimView() {
        trimView.setLongTouchEnabled(true);
        trimView.setDuration(videoClip.getDuration());
        trimView.setTrimViewListener(this);
        trimView.setStartTrim(0);
        trimView.setEndTrim(videoClip.getDuration());
        updateTrimCaptions(trimView.getStartTrim(), trimView.getEndTrim());
    }

    /**
     * videoClip is read even when the project is null and close() has been requested. The caller
     * checks videoProject before using either field.
     */
    private void loadVideoProject() {
        videoProject = VideoProjectScope.getInstance().getActiveProject(getActivity());
        if (videoProject == null) {
            Logger.error(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
            close();
        }
        videoClip = getClip();
    }

    /**
     * Enabling stops frame loading, while disabling only pauses it. Done always follows the flag,
     * so it is turned off while the task runs.
     */
    private void setPlaybackControlsEnabled(boolean playbackAllowed) {
        if (playbackAllowed) {
            trimView.stopFrameLoading();
        } else {
            trimView.pauseFrameLoading();
        }
        doneButton.setEnabled(playbackAllowed);
    }

    /**
     * Any running playback is paused and the pointer hidden before seeking to the new start.
     * Exceptions from the player are reported and logged, not rethrown, so a failed seek leaves
     * the handle where the user put it.
     */
    @Override
    public void onStartTrimChanged(int positionMs) {
        if (moviePlayerFragment == null) {
            return;
        }
        stopPlayback();
        trimView.setPointerVisible(false);
        try {
            moviePlayerFragment.setLeftVolume(positionMs);
            moviePlayerFragment.getPlayer().seekTo((long) positionMs);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, SpeedVideoFragment.class.getSimpleName());
            Logger.error(e);
        }
    }

    @Override
    public void onEndTrimChanged(int positionMs) {
        if (moviePlayerFragment == null) {
            return;
        }
        stopPlayback();
        trimView.setPointerVisible(false);
        try {
            moviePlayerFragment.setRightVolume(positionMs);
            moviePlayerFragment.getPlayer().seekTo((long) positionMs);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, SpeedVideoFragment.class.getSimpleName());
            Logger.error(e);
        }
    }

    /**
     * Captions update even when there is no player yet. The range is only forwarded to the player
     * when both the fragment and its player exist.
     */
    @Override
    public void onTrimRangeChanged(int leftTrim, int rightTrim) {
        if (moviePlayerFragment != null && moviePlayerFragment.getPlayer() != null) {
            moviePlayerFragment.setLeftVolume(leftTrim);
            moviePlayerFragment.setRightVolume(rightTrim);
        }
        updateTrimCaptions(leftTrim, rightTrim);
    }

    /**
     * Every seek first pauses playback and cancels a pending pointer reset. Seek exceptions are
     * reported and swallowed.
     */
    @Override
    public void onPositionChanged(int positionMs) {
        if (moviePlayerFragment != null) {
            stopPlayback();
            try {
                moviePlayerFragment.getPlayer().seekTo((long) positionMs);
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e, SpeedVideoFragment.class.getSimpleName());
                Logger.error(e);
            }
        }
    }

    /**
     * The center caption is the selected length. For example, left 1000 and right 6000 show 1000,
     * 5000 and 6000 ms.
     */
    private void updateTrimCaptions(int leftMs, int rightMs) {
        trimCaptionLeftTextView.setText(TimeFormatter.formatMillis(leftMs));
        trimCaptionCenterTextView.setText(TimeFormatter.formatMillis(rightMs - leftMs));
        trimCaptionRightTextView.setText(TimeFormatter.formatMillis(rightMs));
    }

    @Override
    public void onTrimUpdated() {
        // Do nothing here
    }

    private void stopPlayback() {
        // The pending reset is removed first, so it cannot seek the player after the user has
        // taken control.
        handler.removeCallbacks(pointerResetTask);
        if (moviePlayerFragment != null && moviePlayerFragment.isPlaying()) {
            moviePlayerFragment.pausePlayback();
        }
    }

    /**
     * The field is cleared after removeFragment returns, even when the transaction was skipped
     * because the activity is finishing. An exception leaves the field set.
     */
    private void releasePlayer() {
        try {
            removeFragment(moviePlayerFragment);
            moviePlayerFragment = null;
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, SpeedVideoFragment.class.getSimpleName());
            Logger.error(e);
        }
    }

    private void startPlayer() {
        if (moviePlayerFragment != null && moviePlayerFragment.getPlayer() != null) {
            moviePlayerFragment.startPlayback();
        }
    }

    /**
     * The transaction is skipped when getActivity() is null, finishing or destroyed.
     */
    private void addFragment(int containerViewId, Fragment fragment) {
        if (fragment != null && getActivity() != null
                && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.add(containerViewId, fragment);
            transaction.commit();
        }
    }

    /**
     * commitAllowingStateLoss lets removal go through after the activity has saved its state,
     * where a plain commit would throw IllegalStateException.
     */
    private void removeFragment(Fragment fragment) {
        if (fragment != null && getActivity() != null
                && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    @OnClick
    public void onClickCancel() {
        close();
    }

    @OnClick
    public void onClickDone() {
        applySpeedChange();
    }

    @Override
    public void onHandleMoved(int handleIndex, boolean leftHandle) {
        seekOnTrimEdge(leftHandle);
    }

    /**
     * After the left handle moves, playback starts from the new start 300 ms later, and the
     * pointer reset snaps back after 2000 ms. After the right handle moves, the last two seconds
     * are played instead. For example, end 5000 plays from 3000, but with start 4000 it plays from
     * 4000, so the start trim is never passed.
     */
    private void seekOnTrimEdge(boolean leftHandle) {
        if (moviePlayerFragment == null) {
            return;
        }
        if (leftHandle) {
            onPositionChanged(trimView.getStartTrim());
            handler.postDelayed(() -> startPlayer(), 300);
            handler.removeCallbacks(pointerResetTask);
            handler.postDelayed(pointerResetTask, 2000);
        } else {
            int playFrom = trimView.getEndTrim() - 2000;
            onPositionChanged(playFrom < trimView.getStartTrim() ? trimView.getStartTrim() : playFrom);
            handler.postDelayed(() -> startPlayer(), 300);
        }
    }

    private void applySpeedChange() {
        stopPlayback();
        startTrim = trimView.getStartTrim();
        endTrim = trimView.getEndTrim();
        Logger.debug("applied speed " + speedFactor);
        // A speed of exactly 1.0 needs no transcoding, so the screen just closes. This also covers
        // the case where the user never moved the bar.
        if (speedFactor == 1.0f) {
            close();
            return;
        }

        double freeSpaceMb = DensityUtil.getFreeSpaceMb();
        // The estimate scales the clip size by 1.2 and divides by speed, since a faster clip is
        // shorter. A 100 MB clip needs 60 MB at 2.0 and 240 MB at 0.5.
        double videoRequiredSpaceMb = videoClip.calculateFilesizeInMb() * 1.2 / speedFactor;

        if (freeSpaceMb < videoRequiredSpaceMb) {
            // When space looks short, the user may still proceed. Only the positive button starts
            // the task, and any other choice leaves the screen as it is.
            DialogHelper.showConfirmDialog(getActivity(), com.qq.e.R.string.app_name, R.string.msg_project_no_space,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                new AdjustSpeedTask().execute();
                            }
                        }
                    });
            return;
        }
        new AdjustSpeedTask().execute();
    }

    /**
     * Runs the transcode off the UI thread. The outcome is carried in the exception field rather
     * than the String result, which is always null. The transcoder field is shared with the
     * progress dialog's cancel listener so a UI cancel can stop it.
     */
    private class AdjustSpeedTask extends AsyncTask<Void, Integer, String> {

        private Exception exception;
        private ProgressDialog progressDialog;
        private VideoTranscoder transcoder;

        @Override
        protected String doInBackground(Void... params) {
            // The project state is saved before any change to the clip or project.
            ProjectManager.getInstance().saveProjectState(videoProject);
            int fullDuration = videoClip.getDuration();
            String resultFile = null;
            boolean fileSwapped = false;
            try {
                TimeRangeSpeed adjustSpeedAction = new TimeRangeSpeed(speedFactor, startTrim, endTrim);
                resultFile = FileUtils.getVideoFilePath(videoProject.getId(), "");

                transcoder = VideoTranscoder.create(getActivity(), videoProject);
                transcoder.setPortraitAllowed(true);
                transcoder.setCloneAudioEnabled(true);
                transcoder.setSpeedAdjuster(adjustSpeedAction);
                transcoder.setOutputPath(resultFile);
                transcoder.setIncludeSoundtrack(false);
                transcoder.setSmoothScaling(false);

                transcoder.setProgressListener(progress -> publishProgress(progress));
                transcoder.transcodeClip(videoClip);

                // After a cancel the clip and project are left untouched.
                if (!isCancelled()) {
                    Logger.debug("adjust speed action time " + startTrim + " - " + endTrim + "; result = ");
                    if (!new File(resultFile).exists()) {
                        throw new FileNotFoundException("Output file doesn't exist.");
                    }
                    int outputVideoDuration = (int) MediaFileUtils.getDuration(resultFile);
                    Logger.debug("new video clip duration %d", outputVideoDuration);

                    videoProject.deleteClipFramesIfNotUsed(videoClip);
                    // The old duration is subtracted before setDuration overwrites it. Reordering
                    // these steps would subtract the new length instead.
                    videoProject.decreaseDuration(videoClip.getDuration());
                    videoClip.setDuration(outputVideoDuration);
                    videoClip.setFile(resultFile);
                    // Set immediately after the clip points at the new file, so the catch block
                    // below keeps the file once the clip depends on it.
                    fileSwapped = true;
                    videoClip.setServiceFile(true);
                    videoClip.updateVideoSize();
                    VideoClipManager.generateVideoFrames(videoClip);
                    videoClip.update();
                    videoProject.recountVideoDurationAndFrames();
                    AudioTrackEditor audioTrackEditor = new AudioTrackEditor();
                    audioTrackEditor.setProject(videoProject);
                    audioTrackEditor.reload();
                    String message = "";
                    // Trim bounds are added to the change record only when the range is narrower
                    // than the full clip.
                    if (startTrim != 0 || endTrim != fullDuration) {
                        message = "(l: " + TimeFormatter.formatMillis(startTrim)
                                + ", r: " + TimeFormatter.formatMillis(endTrim) + ")";
                    }
                    DatabaseHelper.getInstance(getContext()).projectInfoDao()
                            .recordChange(videoProject, " SPEEDx" + speedFactor
                                    + " [" + videoClip.getId() + "] " + message);
                }
            } catch (Exception e) {
                DatabaseHelper.getInstance().projectInfoDao().logError(videoProject, Log.getStackTraceString(e));
                exception = e;
                // After the user cancels, the transcoder is flagged cancelled, and the resulting
                // exception is not sent to Logger.error. It is still written to the project log
                // and stored.
                if (transcoder == null || !transcoder.isCancelled()) {
                    Logger.error(e);
                }
                // The partial output is deleted so that a failed run leaves no file behind, unless
                // the clip already references it.
                if (!fileSwapped) {
                    FileUtils.deleteFile(resultFile);
                }
            }
            Logger.debug("finish before cancelled");
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Returns early when getActivity() is null or destroyed, so no dialog is shown against it.
            if (getActivity() == null || getActivity().isDestroyed()) {
                return;
            }
            // onPostExecute runs on the UI thread, so the dialog is dismissed here before any
            // result handling.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (exception == null) {
                finishEditing();
            } else {
                DatabaseHelper.getInstance(getContext()).projectInfoDao()
                        .recordChange(videoProject, ErrorType.FAILED);
                DialogHelper.showError(getActivity(), exception);
                // onPreExecute released the player, so on failure the preview is rebuilt and the
                // user can try again.
                if (moviePlayerFragment == null) {
                    initPlayerFragment();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            // Back and the Cancel button both cancel the dialog, while touches outside are
            // ignored. Either way the cancel listener interrupts the task and flags the
            // transcoder.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    (dialog, which) -> dialog.cancel());
            progressDialog.setOnCancelListener(dialog -> {
                cancel(true);
                if (transcoder != null) {
                    transcoder.setCancelled(true);
                }
            });
            progressDialog.setMessage(getString(R.string.adjust_speed_adjusting));
            progressDialog.show();

            // The preview is torn down and Done is disabled so that the user cannot start a second
            // task while this one runs.
            releasePlayer();
            setPlaybackControlsEnabled(false);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the progress the transcoder listener passed to publishProgress in
            // doInBackground.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onCancelled(String s) {
            // AsyncTask calls this instead of onPostExecute after cancel(true). The dialog has
            // already closed through its own cancel.
            super.onCancelled(s);
            // Rebuilds the player only when isAdded() is true and no player exists.
            if (isAdded() && moviePlayerFragment == null) {
                initPlayerFragment();
            }
        }
    }

    /**
     * The clip index is stored on the fragment through the base class helper putClipIndex.
     */
    public static SpeedVideoFragment newInstance(int clipIndex) {
        SpeedVideoFragment fragment = new SpeedVideoFragment();
        putClipIndex(fragment, clipIndex);
        return fragment;
    }
}
