/*
 * Hosts the trim-clip editing screen: it wires a frame timeline, a video player and a presenter so
 * that dragging trim handles or stepping frames seeks the player, plays a short preview and
 * updates captions and the done button. View references are injected by the binding class in
 * onCreateView and cleared in onDestroyView, which is why player and timeline callbacks re-check
 * for null. When the player becomes ready, the clip goes to the presenter, the timeline and the
 * player, and a one-shot layout listener then selects the Trim mode. Frame-step updates are
 * deferred through a pending flag until the player's next time update, and timed previews are
 * stopped by a delayed runnable posted on the shared handler.
 */
package com.pribelio.app.ui.trimvideo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.ui.common.widget.ContinuousClickImageView;
import com.pribelio.app.ui.common.widget.trimtimeline.TrimVideoTimelineView;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.ui.player.VideoPlayerView;

import unnamed.BaseEditFragment;
import unnamed.ErrorReporter;
import unnamed.Logger;

public class TrimVideoFragment extends BaseEditFragment implements TrimVideoTimelineView.TrimViewListener {

    /**
     * Stops a timed preview. seekByMode posts it with a delay; stopPlayback and onPause remove it
     * so it cannot fire after playback was already stopped or the screen paused.
     */
    private Runnable stopPlaybackRunnable;
    private View selectedModeButton;
    private Handler handler = new Handler();
    private TrimVideoPresenter trimPresenter;
    /**
     * Set by a frame step and consumed by the next player time update, which then refreshes the
     * displayed range once; onHandleMoved clears it because it refreshes right away.
     */
    private boolean pendingTrimUpdate;
    private Unbinder unbinder;

    @BindView(R.id.rootView)
    ViewGroup rootView;

    @BindView(R.id.trim_timeline_placeholder)
    ViewGroup adViewGroup;

    @BindView(R.id.trim_timeline_view)
    TrimVideoTimelineView trimView;

    @BindView(R.id.llTrimVideoTrim)
    View trimVideoTrimButton;

    @BindView(R.id.trim_caption_left)
    TextView trimCaptionLeftTextView;

    @BindView(R.id.trim_caption_center)
    TextView trimCaptionCenterTextView;

    @BindView(R.id.trim_caption_right)
    TextView trimCaptionRightTextView;

    @BindView(R.id.trim_timeline_previous_button)
    ContinuousClickImageView previousFrameButton;

    @BindView(R.id.trim_timeline_next_button)
    ContinuousClickImageView nextFrameButton;

    @BindView(R.id.edit_subscreen_done_button)
    View doneButton;

    /**
     * The clip index is stored through putClipIndex, and getClip later reads the clip from it.
     */
    public static TrimVideoFragment newInstance(int clipIndex) {
        TrimVideoFragment fragment = new TrimVideoFragment();

        putClipIndex(fragment, clipIndex);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts with done disabled and not activated, and with only the forward frame step
        // active, until a trim range change or a mode switch changes these states.
        doneButton.setActivated(false);
        doneButton.setEnabled(false);
        previousFrameButton.setActivated(false);
        nextFrameButton.setActivated(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trimPresenter = new TrimVideoPresenter();
        // Created once per fragment instance, so the same object can be removed from and re-posted
        // to the handler. When it runs, it stops playback, hides the pointer and pushes the
        // current handle range to the presenter.
        stopPlaybackRunnable = new Runnable() {
            @Override
            public void run() {
                if (playerView != null) {
                    stopPlayback();
                    trimView.setPointerVisible(false);
                    trimPresenter.updateDisplayRange(trimView.getStartTrim(), trimView.getEndTrim(), trimView.isEndHandleEnabled());
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trim_video, container, false);
        // Fields bound here stay valid only until unbind in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        trimPresenter.attachView(this);
        Logger.info("Open Trim Video page");
        return view;
    }

    /**
     * Selects Trim mode after the next layout pass. The listener removes itself first, so it runs
     * once instead of on every later layout.
     */
    private void addLayoutListener() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onClickTrimButton(trimVideoTrimButton);
            }
        });
    }

    @OnClick
    void onClickStartTrim() {
        confirmTrim();
    }

    @OnClick
    public void onClickCancel() {
        close();
    }

    @OnClick
    public void onClickTrimButton(View button) {
        // Trim, cut and split map to timeline types 0, 1 and 2, and the same number is passed on
        // to the presenter.
        trimView.setTrimType(0);
        selectTrimMode(button, 0);

        doneButton.setActivated(trimPresenter.canTrim());
    }

    @OnClick
    public void onClickCutButton(View button) {
        trimView.setTrimType(1);
        selectTrimMode(button, 1);

        doneButton.setActivated(trimPresenter.canTrim());
    }

    @OnClick
    public void onClickSplitButton(View button) {
        trimView.setTrimType(2);
        // The left handle is activated before selectTrimMode, so the handle-activation update
        // inside it already sees the active handle.
        trimView.getHandleBtnLeft().setActive(true);
        selectTrimMode(button, 2);

        doneButton.setActivated(trimPresenter.canTrim());

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        trimPresenter.detachView();
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any pending preview stop, so the runnable cannot touch the player while the
        // fragment is paused.
        handler.removeCallbacks(stopPlaybackRunnable);
        trimView.pauseFrameLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        trimView.resumeFrameLoading();
    }

    @Override
    protected ViewGroup getAdContainer() {
        return adViewGroup;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.trim_clip);
    }

    /**
     * Runs the layout listener even without a clip, so Trim mode is still selected. The presenter,
     * timeline frames and player are set up only when a clip exists.
     */
    @Override
    protected void onPlayerReady(VideoPlayerView playerView) {
        addLayoutListener();

        final VideoClip currentClip = getClip();
        if (currentClip != null) {
            trimPresenter.setClip(currentClip);
            trimView.loadClipFrames(currentClip);
            bindClipToPlayer(currentClip);
        }
    }

    private void bindClipToPlayer(VideoClip clip) {
        // A failure to start the clip is reported and logged, but the listener and player settings
        // below are still applied.
        try {
            playerView.playClip(clip);
        } catch (Exception ex) {
            ErrorReporter.getInstance().report(ex, TrimVideoFragment.class.getSimpleName());
            Logger.error(ex);
        }

        playerView.setClip(clip);
        playerView.setSingleClipMode(true);
        playerView.setFirstFrameEnabled(false);
        playerView.setGlPlayerListener(new VideoPlayerView.PlayerEventListener() {
            @Override
            public void onSurfacePrepared() {
            }

            @Override
            public void onPositionChanged(int time, int duration, boolean playing) {
                if (playerView != null && trimView != null) {
                    // Moves the timeline pointer with playback. This is skipped after the views
                    // are unbound.
                    trimView.setPointerPosition(time);
                }
            }

            @Override
            public void onPlaybackCompleted() {
                if (playerView != null && trimView != null) {
                    trimView.setPointerVisible(false);
                    trimPresenter.updateHandlePosition(playerView.getStartTime(), trimView.getStartTrim(), trimView.getEndTrim());
                }
            }

            @Override
            public void onTimeUpdate(int time) {
                // Only the first time update after a frame step refreshes the range, and the flag
                // is cleared so later updates do nothing.
                if (pendingTrimUpdate && trimView != null) {
                    pendingTrimUpdate = false;
                    trimPresenter.updateDisplayRange(trimView.getStartTrim(), trimView.getEndTrim(), trimView.isEndHandleEnabled());
                }
            }

            @Override
            public void onClipChanged(int prevClip) {
            }

            @Override
            public void onPlaybackStopped() {
            }
        });
        playerView.reapplyFilters();
        // Orientation is updated on a later pass of the UI thread. The player is re-checked there
        // because it may be gone by then.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (playerView != null) {
                    playerView.updateOrientation();
                }
            }
        });
    }

    void setCaptions(String startTime, String trimPos, String endTime) {
        trimCaptionLeftTextView.setText(startTime);
        trimCaptionCenterTextView.setText(trimPos);
        trimCaptionRightTextView.setText(endTime);
    }

    /**
     * Start and end times are applied before the seek to positionTime. If the player is not ready,
     * the whole call is ignored.
     */
    void setPlayerRange(int startTime, int endTime, int positionTime) {
        if (playerView != null && playerView.getPlayer() != null) {
            playerView.setStartTime(startTime);
            playerView.setEndTime(endTime);
            playerView.getPlayer().seekTo(positionTime);
        }
    }

    void setupTimeline(int startTime, int endTime, int duration) {
        trimView.setLongTouchEnabled(true);
        trimView.setDuration(duration);
        trimView.setTrimViewListener(this);
        trimView.setStartTrim(startTime);
        trimView.setEndTrim(endTime);
        previousFrameButton.setOnContinuousClickListener(this::stepBackward);
        nextFrameButton.setOnContinuousClickListener(this::stepForward);
    }

    /**
     * Enabling stops frame loading and disabling pauses it. The done button's enabled state always
     * follows the flag.
     */
    void setTrimEnabled(boolean trimEnabled) {
        if (trimEnabled) {
            trimView.stopFrameLoading();
        } else {
            trimView.pauseFrameLoading();
        }
        doneButton.setEnabled(trimEnabled);
    }

    public void showTooShortError() {
        DialogHelper.showMessage(getActivity(), R.string.trim_error_too_short_title, R.string.trim_error_too_short_message, null);
    }

    void stopPlayback() {
        handler.removeCallbacks(stopPlaybackRunnable);
        if (playerView != null) {
            playerView.stopPlayback();
        }
    }

    void dismissEditor() {
        close();
    }

    void closeEditor() {
        finishEditing();
    }

    void resetEditor() {
        reset();
    }

    /**
     * Does nothing when there is no active project or a player already exists. Otherwise it
     * prepares the clip and binds it on a later UI pass, skipping the bind if the fragment has
     * been detached by then.
     */
    void loadClipWhenReady(VideoClip clip) {
        if (getActiveProject() == null || playerView != null) {
            return;
        }

        prepareClip(clip, null);
        rootView.post(() -> {
            if (!isAdded()) {
                return;
            }
            bindClipToPlayer(clip);
            setTrimEnabled(true);
        });
    }

    void showNoSpaceDialog() {
        DialogHelper.showConfirmDialog(getActivity(), com.qq.e.R.string.app_name, R.string.msg_project_no_space, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The trim runs only on the positive button. Any other button just closes the
                // dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    trimPresenter.executeTrim();
                }
            }
        });
    }

    void pausePlayer() {
        if (playerView != null && playerView.getPlayer() != null) {
            // Turns off play-when-ready and then asks the player to advance to the next clip.
            // seekByMode calls this once a preview seek completes.
            playerView.setPlayWhenReady(false);
            playerView.advanceToNextClip();
        }
    }

    private void confirmTrim() {
        // Stops playback first, which also cancels any pending preview stop, before handing the
        // range and the done button's activated state to the presenter.
        stopPlayback();
        trimPresenter.confirmTrim(trimView.getStartTrim(), trimView.getEndTrim(), doneButton.isActivated());
    }

    @Override
    public void onPositionChanged(int time) {
        if (playerView != null) {
            stopPlayback();
            playerView.getPlayer().seekTo(time);
        }
    }

    @Override
    public void onStartTrimChanged(int time) {
        if (playerView == null) {
            return;
        }
        // Each handle change stops the preview, hides the pointer, seeks to the new time, enables
        // done, and sets its activated state from the presenter's canTrim on the updated range.
        stopPlayback();
        trimView.setPointerVisible(false);
        playerView.getPlayer().seekTo(time);
        Logger.debug("seek to " + time + "; time returned " + playerView.getPlayer().getCurrentPosition());
        doneButton.setEnabled(true);
        trimPresenter.setTrimRange(trimView.getStartTrim(), trimView.getEndTrim());
        doneButton.setActivated(trimPresenter.canTrim());
    }

    @Override
    public void onEndTrimChanged(int time) {
        if (playerView == null) {
            return;
        }
        stopPlayback();
        trimView.setPointerVisible(false);
        playerView.getPlayer().seekTo(time);
        doneButton.setEnabled(true);
        trimPresenter.setTrimRange(trimView.getStartTrim(), trimView.getEndTrim());
        doneButton.setActivated(trimPresenter.canTrim());
    }

    @Override
    public void onTrimUpdated() {
        trimPresenter.updateHandleActivation(trimView, previousFrameButton, nextFrameButton);
    }

    @Override
    public void onTrimRangeChanged(int startPosition, int endPosition) {
        trimPresenter.updateTimeLabels(startPosition, endPosition);
    }

    @Override
    public void onHandleMoved(int handleId, boolean leftHandle) {
        // The range is refreshed immediately here, so a pending deferred refresh from a frame step
        // would be redundant.
        pendingTrimUpdate = false;
        trimPresenter.updateDisplayRange(trimView.getStartTrim(), trimView.getEndTrim(), trimView.isEndHandleEnabled());
        if (playerView != null) {
            seekByMode(handleId, leftHandle);
        }
    }

    public void stepForward() {
        // The presenter keeps the activated state of the step buttons in line with the handle
        // positions, so an inactive button ignores continuous clicks.
        if (!nextFrameButton.isActivated()) {
            return;
        }

        // Moves the active handle by 33 ms. The range refresh waits for the player's next time
        // update.
        int FRAME_SIZE = 33;
        trimView.moveActiveHandleBy(FRAME_SIZE);
        pendingTrimUpdate = true;
        trimPresenter.updateHandleActivation(trimView, previousFrameButton, nextFrameButton);
    }

    public void stepBackward() {
        if (!previousFrameButton.isActivated()) {
            return;
        }

        int FRAME_SIZE = 33;
        trimView.moveActiveHandleBy(-FRAME_SIZE);
        pendingTrimUpdate = true;
        trimPresenter.updateHandleActivation(trimView, previousFrameButton, nextFrameButton);
    }

    @Override
    protected void onClose() {
        trimView.pauseFrameLoading();
        super.onClose();
    }

    /**
     * Called when trim button selected
     */
    private void selectTrimMode(View trimButton, int type) {
        if (selectedModeButton != null) {
            selectedModeButton.setActivated(false);
        }

        trimButton.setActivated(true);
        selectedModeButton = trimButton;
        // Stop playback in current mode
        stopPlayback();

        // Change to new mode
        trimPresenter.switchMode(type, trimView.getStartTrim(), trimView.getEndTrim());
        trimPresenter.updateHandleActivation(trimView, previousFrameButton, nextFrameButton);
    }

    /**
     * Plays a preview of the range around the moved handle, depending on the trim type
     */
    private void seekByMode(int handleId, boolean leftHandle) {
        // Times are in milliseconds, since they are passed on to the handler's postDelayed. Id 0
        // with a right handle plays back from 2000 ms before the end trim and posts no stop. Ids 1
        // and 2, and id 0 with a left handle, play for a computed duration and are then stopped by
        // the runnable. Any other id does nothing. For example, id 1 with a left handle and start
        // trim 1500: 1500 - 2000 = -500, so playback starts at 0 and lasts 1500 ms, stopping at
        // the handle.
        int playDuration = 2000;
        if (handleId != 2 && (handleId != 0 || !leftHandle) && handleId != 1) {
            if (handleId == 0) {
                // Right handle: play the last two seconds of the range until the end
                int start = trimView.getEndTrim() - 2000;
                // Clamps to the start trim. For example, with start 4000 and end 5000, 5000 - 2000
                // = 3000 is raised to 4000.
                if (start < trimView.getStartTrim()) {
                    start = trimView.getStartTrim();
                }
                // The listener removes itself first, so it fires only for this one seek.
                playerView.setOnSeekCompleteListener(mp -> {
                    mp.setOnSeekCompleteListener(null);
                    pausePlayer();
                });
                onPositionChanged(start);
            }
        } else {
            int start = trimView.getStartTrim();
            if (handleId == 1) {
                if (leftHandle) {
                    int beforeStart = trimView.getStartTrim() - 2000;
                    start = beforeStart > 0 ? beforeStart : 0;
                    if (beforeStart < 0) {
                        playDuration = trimView.getStartTrim();
                    }
                } else {
                    start = trimView.getEndTrim();
                    // For the right handle of id 1, playback starts at the end trim and is allowed
                    // to run for the whole clip duration.
                    playDuration = getClip().getDuration();
                }
            }
            if (handleId == 0 && leftHandle) {
                playDuration = trimView.getEndTrim() - trimView.getStartTrim();
            } else if (handleId == 2) {
                playDuration = getClip().getDuration() - trimView.getStartTrim();
            }
            playerView.setOnSeekCompleteListener(mp -> {
                mp.setOnSeekCompleteListener(null);
                pausePlayer();
            });
            onPositionChanged(start);
            // Cancels any earlier stop, so only the newest preview's timer is active.
            handler.removeCallbacks(stopPlaybackRunnable);
            handler.postDelayed(stopPlaybackRunnable, playDuration);
        }
    }
}
