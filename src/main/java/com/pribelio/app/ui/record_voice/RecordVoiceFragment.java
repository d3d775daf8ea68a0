/*
 * Runs the voice recording screen of the editor. The fragment keeps the view state (record button,
 * elapsed-time text, done button) and hands the recording work to a RecordVoicePresenter. The
 * presenter is created in onCreate(), attached in onCreateView() and detached in onDestroyView().
 * When the base class provides the player in onPlayerReady(), the presenter's session is set up at
 * the player's current time. After that the record button toggles between startRecording() and
 * stopRecording(), while a Handler ticks every 100 ms to update the time text. Done calls the
 * presenter's stopRecording(); cancel calls its discardRecording().
 */
package com.pribelio.app.ui.record_voice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.ui.player.VideoPlayerView;

import unnamed.BaseEditFragment;
import unnamed.BaseTouchHandler;
import unnamed.Logger;
import unnamed.PermissionHelper;
import unnamed.TimeFormatter;

public class RecordVoiceFragment extends BaseEditFragment {
    @BindView(R.id.record_voice_timeline_placeholder)
    ViewGroup adViewGroup;
    @BindView(R.id.edit_subscreen_done_button)
    View mDoneButton;
    @BindView(R.id.record_voice_record_button)
    View mRecordButton;
    @BindView(R.id.record_voice_time_text_view)
    TextView mTimeView;
    /**
     * Milliseconds recorded so far, raised in 100 ms steps by timerTask. Nothing here resets it,
     * so a second take counts on from the first take's total.
     */
    private int elapsedTime;
    private boolean isRecording;
    private RecordVoicePresenter recordPresenter;
    private Handler timerHandler = new Handler();
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Each tick adds the same 100 ms that startTimer() waits, so after 25 ticks the text
            // shows 2500 ms as formatted by TimeFormatter. Reposting at the end makes the task
            // repeat until stopTimer() removes it.
            RecordVoiceFragment.this.elapsedTime = RecordVoiceFragment.this.elapsedTime + 100;
            RecordVoiceFragment.this.mTimeView.setText(TimeFormatter.formatMillis(RecordVoiceFragment.this.elapsedTime));
            RecordVoiceFragment.this.startTimer();
        }
    };
    private Unbinder unbinder;
    private VideoPlayerView playerView;

    public static RecordVoiceFragment newInstance() {
        return new RecordVoiceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.recordPresenter = new RecordVoicePresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_record_voice, container, false);
        this.unbinder = ButterKnife.bind(this, contentView);
        this.recordPresenter.attachView(this);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs while the bound views still exist, since stopRecording() uses mRecordButton and
        // mDoneButton, which unbind() sets to null.
        stopRecording();
        this.recordPresenter.detachView();
        // The presenter's detachView() runs before unbinding, while the bound views are still set.
        this.unbinder.unbind();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logScreen("Open Record Voice page");
        // Done starts disabled and is enabled by stopRecording() only once elapsedTime is
        // non-zero.
        this.mDoneButton.setEnabled(false);
    }

    @Override
    protected ViewGroup getAdContainer() {
        return this.adViewGroup;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.voice_title);
    }

    @Override
    protected void onClose() {
        setUserVisibleHint(false);
        super.onClose();
    }

    @Override
    protected void onPlayerReady(VideoPlayerView playerView) {
        this.playerView = playerView;
        setupPlayer();
        if (playerView != null) {
            // The session starts at the player's absolute position, narrowed from long to int.
            this.recordPresenter.setupSession((int) this.playerView.getAbsoluteCurrentTime());
        }
    }

    private void setupPlayer() {
        this.playerView.setGlPlayerListener(null);
        this.playerView.setRenderingEnabled(true);
        this.playerView.setResetAfterFinish(false);
        // The handler's onSingleTap() is empty, so a tap does nothing on this screen.
        this.playerView.setVideoTouchHandler(new BaseTouchHandler(this.playerView) {
            @Override
            public void onSingleTap() {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops recording in onPause() unless the hosting activity is finishing.
        if (!getActivity().isFinishing()) {
            stopRecording();
        }
    }

    private void startTimer() {
        this.timerHandler.postDelayed(this.timerTask, 100);
    }

    private void stopTimer() {
        this.timerHandler.removeCallbacks(this.timerTask);
    }

    void loadAds() {
        showAd();
    }

    void unloadAds() {
        hideAd();
    }

    void showDialog(int stringId) {
        DialogHelper.showMessage(getActivity(), stringId, null);
    }

    /**
     * This can run when already stopped, for example from onPause(). It still releases the recorder each
     * time.
     */
    void stopRecording() {
        this.mRecordButton.setActivated(false);
        this.isRecording = false;
        // For example, stopping before the first 100 ms tick leaves elapsedTime at 0 and Done
        // disabled.
        if (this.elapsedTime != 0) {
            this.mDoneButton.setEnabled(true);
        }
        if (this.playerView != null) {
            this.playerView.stopPlayback();
        }
        stopTimer();
        this.recordPresenter.releaseRecorder();
    }

    private void startRecording() {
        // Looks 500 ms ahead: at position 3000 the check uses 3500. If that lies past the
        // presenter's track index and before the project's duration, the player is set to autoplay
        // and moves to the next clip before recording starts.
        long currentPosition = this.playerView.getAbsoluteCurrentTime() + 500;
        if (currentPosition > this.recordPresenter.getTrackIndex() && currentPosition < this.recordPresenter.getVideoProject().getDuration()) {
            this.playerView.setAutoPlay(true);
            this.playerView.advanceToNextClip();
        }
        this.mRecordButton.setActivated(true);
        this.isRecording = true;
        this.mDoneButton.setEnabled(false);
        startTimer();
        this.recordPresenter.startRecording();
    }

    private void saveRecording() {
        this.recordPresenter.stopRecording();
    }

    @OnClick
    void onClickRecord() {
        // Without microphone permission, or before the presenter has a project, a tap does
        // nothing.
        if (PermissionHelper.hasMicrophonePermission((Context) getActivity())) {
            if (this.recordPresenter.getVideoProject() == null) {
                return;
            }
            if (this.isRecording) {
                stopRecording();
            } else {
                startRecording();
            }
        }
    }

    @OnClick
    public void onClickCancel() {
        this.recordPresenter.discardRecording();
    }

    @OnClick
    public void onClickDone() {
        saveRecording();
    }
}
