/*
 * Runs the screen for trimming one sound clip of the active project. The user drags left and right
 * handles over a waveform, toggles fade in and fade out, and nudges the nearest handle with
 * repeating step buttons. onActivityCreated loads the project and waits for the wave view's first
 * layout before asking the presenter for the audio. The presenter then calls bindAudioData, and
 * later calls onWaveformLoaded on the main thread with the decoded peaks. The wave listener
 * installed there pushes handle fractions into the presenter and keeps the editor timeline, time
 * labels and step buttons in step. hidePointerRunnable, posted on the shared handler, ends each
 * preview, and it is cancelled on touch, pause, cancel and finish.
 */
package com.pribelio.app.ui.trimsound;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.ui.common.widget.ContinuousClickImageView;
import com.pribelio.app.ui.common.widget.VideoTimelineView;
import com.pribelio.app.ui.player.VideoPlayerView;
import com.pribelio.app.ui.trimmusic.TrimAudioWaveView;

import unnamed.BaseEditFragment;
import unnamed.Logger;
import unnamed.TimeFormatter;
import unnamed.TrimSoundView;

public class TrimSoundFragment extends BaseEditFragment implements TrimSoundView {

    /**
     * Bundle key under which newInstance stores the audio id; onActivityCreated reads it back,
     * with -1 when it is absent.
     */
    private static final String ARG_SELECTED_AUDIO_ID = "ARG_SELECTED_AUDIO_ID";

    @BindView(R.id.trim_song_fade_in_toggle_button)
    View fadeInButton;

    @BindView(R.id.trim_song_fade_out_toggle_button)
    View fadeOutButton;

    @BindView(R.id.trim_song_start_time_text_view)
    TextView startTimeTextView;

    @BindView(R.id.trim_song_stop_time_text_view)
    TextView stopTimeTextView;

    @BindView(R.id.trim_song_audio_wave_view)
    TrimAudioWaveView audioWaveView;

    @BindView(R.id.trim_song_previous_value_button)
    ContinuousClickImageView previousFrameButton;

    @BindView(R.id.trim_song_next_value_button)
    ContinuousClickImageView nextFrameButton;

    @BindView(R.id.edit_subscreen_done_button)
    View doneButton;

    @BindView(R.id.loading_wave)
    ProgressBar loadingWave;

    /**
     * Created in onCreate, attached to this view in onCreateView and detached in onDestroyView, so
     * the presenter has a view only while the bound views exist.
     */
    private TrimSoundPresenter presenter;
    private Unbinder unbinder;

    /**
     * Null until onPlayerReady hands over the editor's player; every use in this class checks for
     * null first.
     */
    private VideoPlayerView videoPlayerView;

    /**
     * Built in onCreate and posted on handler with a delay, it ends a preview by stopping playback
     * and hiding the wave pointer.
     */
    private Runnable hidePointerRunnable;
    /**
     * Set only when onWaveformLoaded receives non-null audio; scheduleHidePointer reads it and is
     * reached only from this listener's own callback, so it is set by then.
     */
    private TrimAudioWaveView.Listener waveListener;

    /**
     * Created without a looper argument, so it runs on the looper of the thread that builds the
     * fragment; it only ever carries hidePointerRunnable.
     */
    private Handler handler = new Handler();

    /**
     * Enables each step button only if one more step still fits. With totalSamples 60000 the step
     * is 30/60000 = 0.0005 of the audio; previous needs the wave view to scroll by that much, and
     * next needs a handle able to move by it.
     */
    private void updateFrameButtons() {
        float delta = presenter.getFrameStepFraction();
        previousFrameButton.setEnabled(audioWaveView.canScrollByDelta(delta));
        nextFrameButton.setEnabled(audioWaveView.isHandleMovable(delta));
    }

    private void hideLoading() {
        loadingWave.setVisibility(View.GONE);
    }

    /**
     * Removes any pending pointer hide before stopping, so an earlier preview's timer cannot fire
     * in the middle of a later one.
     */
    private void stopPlayback() {
        handler.removeCallbacks(hidePointerRunnable);
        if (videoPlayerView != null) {
            videoPlayerView.stopPlayback();
        }
    }

    private void showLoading() {
        loadingWave.setVisibility(View.VISIBLE);
    }

    /**
     * Needs both the player view and its player; it pauses before moving to the next clip.
     */
    private void resetPlayer() {
        if (videoPlayerView != null && videoPlayerView.getPlayer() != null) {
            videoPlayerView.setPlayWhenReady(false);
            videoPlayerView.advanceToNextClip();
        }
    }

    /**
     * Runs once, after the first layout, so getSampleCountPerWidth is read from a laid-out view.
     * The spinner shown here is hidden again in onWaveformLoaded. Each repeat of a step button
     * drags the nearest handle by one frame step, backward or forward.
     */
    private void loadWaveform(int audioId) {
        showLoading();
        presenter.loadAudioData(audioId, audioWaveView.getSampleCountPerWidth());
        previousFrameButton.setOnContinuousClickListener(() -> {
            audioWaveView.dragNearestHandle(-presenter.getFrameStepFraction());
        });
        nextFrameButton.setOnContinuousClickListener(() -> {
            audioWaveView.dragNearestHandle(presenter.getFrameStepFraction());

        });
    }

    /**
     * Only the audio id travels in the arguments; everything else is loaded once the view is
     * ready.
     */
    public static TrimSoundFragment newInstance(int audioId) {
        TrimSoundFragment fragment = new TrimSoundFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SELECTED_AUDIO_ID, audioId);
        fragment.setArguments(args);
        return fragment;
    }

    // Plays a short preview and hides the pointer when it is over.
    private void scheduleHidePointer(boolean seekToStart) {
        // seekToStart means the left handle was chosen and the timeline has already been sought to
        // it, so the preview runs a fixed 2000 from there. Posting on the wave view runs the
        // player reset from the message queue, after the current event has been handled.
        if (seekToStart) {
            audioWaveView.post(() -> {
                resetPlayer();
                handler.removeCallbacks(hidePointerRunnable);
                handler.postDelayed(hidePointerRunnable, 2000L);
            });
        } else {
            // Otherwise the preview covers the last 2000 samples before the right handle, clamped
            // to the left handle. With totalSamples 100000, right at 0.50 and left at 0.45, 2000
            // samples is 0.02, so the preview starts at 0.48; with left at 0.49 it starts at 0.49.
            final float prevStartPos = audioWaveView.getRightHandlePosInPercents()
                    - presenter.sampleCountToFraction(2000);

            float newPos = prevStartPos < audioWaveView.getLeftHandlePosInPercents()
                    ? audioWaveView.getLeftHandlePosInPercents() : prevStartPos;

            // If the right handle lies past the fraction of the project's end, the preview instead
            // starts 2000 before that end, converted through timelinePosToFraction.
            if (audioWaveView.getRightHandlePosInPercents() > presenter.timelinePosToFraction(presenter.getProject().getDuration())) {
                newPos = presenter.timelinePosToFraction(presenter.getProject().getDuration() - 2000);
            }

            // Moving the pointer through the listener also seeks the editor timeline to the
            // preview start.
            waveListener.onPointerMoved(newPos);

            // The hide delay is the preview span turned back into a count and capped at 2000: 0.48
            // to 0.50 of 100000 gives 2000, and 0.49 to 0.50 gives 1000.
            int sampleLength = presenter.fractionToSampleCount(audioWaveView.getRightHandlePosInPercents() - newPos);
            audioWaveView.post(() -> {
                resetPlayer();
                handler.removeCallbacks(hidePointerRunnable);
                handler.postDelayed(hidePointerRunnable,
                        (sampleLength > 2000)
                                ? 2000L : sampleLength);
            });
        }
    }

    @Override
    protected void onClose() {
        // Leaves timeline mode and drops the position listener set in onWaveformLoaded, so later
        // timeline moves no longer drive this wave view.
        if (getEditor() != null) {
            getEditor().setTimelineMode(false);
            getEditor().getTimelineView().setTimelinePositionChangedListener(null);
        }
        hideProgress();

        super.onClose();
    }

    /**
     * Called by the presenter once saveTrim has written the new trim.
     */
    protected void finishEditing() {
        stopPlayback();
        close();
    }

    @Override
    public void onDestroyView() {
        // Unbinding nulls the bound view fields; the presenter is detached after that.
        super.onDestroyView();
        unbinder.unbind();
        presenter.detachView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the pending pointer hide is cancelled here; playback itself is not stopped on
        // pause.
        handler.removeCallbacks(hidePointerRunnable);
    }

    @OnClick
    public void onClickCancel() {
        // Dragging and fade toggles have already changed the presenter's AudioData in memory, so
        // it is reloaded from the database to drop those changes before closing.
        stopPlayback();
        presenter.refreshAudioData();
        close();
    }

    @OnClick
    public void onClickDone() {
        // Nothing is saved without handles. When saveTrim does save, it closes the screen through
        // finishEditing.
        if (audioWaveView.hasHandles()) {
            presenter.saveTrim(fadeInButton.isActivated(),
                    fadeOutButton.isActivated(),
                    audioWaveView.getLeftHandlePosInPercents(),
                    audioWaveView.getRightHandlePosInPercents());
        }
    }

    @OnClick
    void onFadeButtonClicked(View view) {
        // Shared by both fade toggles, with view being the one clicked. Any fade change counts as
        // an edit and enables Done.
        if (!doneButton.isEnabled()) {
            doneButton.setEnabled(true);
        }
        view.setActivated(!view.isActivated());
        // The flags go into the in-memory AudioData at once and reach storage only through
        // saveTrim.
        presenter.setFadeFlags(fadeInButton.isActivated(), fadeOutButton.isActivated());
    }

    @Override
    protected String getTitle() {
        return getString(R.string.trim_song);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.event("Open Trim Sound page");
        // A recreated fragment closes itself instead of rebuilding the trim screen.
        if (savedInstanceState != null) {
            close();
        } else {
            // Falls back to -1 when the fragment was made without arguments.
            final int audioId = (getArguments() != null)
                    ? getArguments().getInt(ARG_SELECTED_AUDIO_ID, -1) : -1;

            presenter.loadActiveProject();
            getEditor().setTimelineMode(true);
            // The listener removes itself on its first call, so the waveform is requested exactly
            // once, after the wave view has a layout.
            audioWaveView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    audioWaveView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    loadWaveform(audioId);
                }
            });
            // Done stays disabled until a handle moves or a fade toggle changes.
            doneButton.setEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new TrimSoundPresenter();

        // Does nothing until the player view has arrived.
        hidePointerRunnable = new Runnable() {
            @Override
            public void run() {
                if (videoPlayerView != null) {
                    stopPlayback();
                    audioWaveView.setPointerVisible(false);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_trim_sound, container, false);
        // ButterKnife fills the annotated fields and click handlers through
        // TrimSoundFragment_ViewBinding. The presenter is attached only after that, so its
        // callbacks find the views already bound.
        unbinder = ButterKnife.bind(this, rootView);

        presenter.attachView(this);
        return rootView;
    }

    @Override
    protected void onPlayerReady(VideoPlayerView videoPlayerView) {
        this.videoPlayerView = videoPlayerView;
    }

    /**
     * Called by the presenter after measuring the audio and before decoding, so toggles and time
     * labels show while decoding runs. The timeline waveform width runs from the timeline x of the
     * clip start to that of the start plus the trimmed length. For example, startTime 1000 with
     * offsets 500 and 3500 spans timeline positions 1000 to 4000.
     */
    public void bindAudioData(AudioData audio) {
        fadeInButton.setActivated(audio.isFadeIn());
        fadeOutButton.setActivated(audio.isFadeOut());
        setTimeText(startTimeTextView, audio.getOffsetStart());
        setTimeText(stopTimeTextView, audio.getOffsetEnd());

        VideoTimelineView timelineView = getEditor().getTimelineView();
        float timelineStartFraction = getEditor().getTimelineX(audio.getStartTime());
        float timelineEndFraction = getEditor().getTimelineX(audio.getStartTime() + (audio.getOffsetEnd() - audio.getOffsetStart()));

        timelineView.audioWaveform.setDuration(timelineEndFraction - timelineStartFraction);
        timelineView.invalidate();
    }

    public void onWaveformLoaded(AudioData audio, long totalSampleCount, float[] peakValues) {
        // The spinner is hidden even when audio is null; in that case no handles or listeners are
        // set up.
        hideLoading();
        if (audio != null) {

            int audioStartOffset = audio.getOffsetStart();
            int audioEndOffset = audio.getOffsetEnd();
            float audioTotalSamples = totalSampleCount;
            VideoTimelineView timelineView = getEditor().getTimelineView();
            // Handles start at the saved offsets as fractions of the full audio: offsets 10000 and
            // 40000 of 50000 samples place them at 0.2 and 0.8.
            audioWaveView.setup(peakValues, TrimAudioWaveView.TrimMode.CENTER,
                    (float) audioStartOffset / audioTotalSamples,
                    (float) audioEndOffset / audioTotalSamples);

            // The pointer is placed on the cut line but stays hidden until the timeline listener
            // below shows it.
            audioWaveView.seekPointerToFraction(audioWaveView.getCutLinePositionOnTrackInPercents());
            audioWaveView.setPointerVisible(false);

            waveListener = new TrimAudioWaveView.Listener() {

                @Override
                public void onRightHandleMoved(float fraction) {
                    if (!doneButton.isEnabled()) {
                        doneButton.setEnabled(true);
                    }
                    // The label shows the total multiplied by the handle fraction, truncated to
                    // int.
                    setTimeText(stopTimeTextView, (int) (audioTotalSamples * audioWaveView.getRightHandlePosInPercents()));
                    audioWaveView.invalidate();
                    // Only the right handle seeks the timeline when it moves.
                    getEditor().seekTimelineTo(presenter.fractionToTimelinePos(fraction));
                    presenter.setEndFraction(fraction);
                    // audio is the presenter's own AudioData object, so getDuration here already
                    // holds the length set by setEndFraction just above.
                    float timelineEndFraction = getEditor().getTimelineX(audio.getStartTime() + audio.getDuration());
                    float timelineStartFraction = getEditor().getTimelineX(audio.getStartTime());
                    timelineView.audioWaveform.setDuration(timelineEndFraction - timelineStartFraction);
                    timelineView.invalidate();

                    updateFrameButtons();
                }

                @Override
                public void onLeftHandleMoved(float fraction) {
                    if (!doneButton.isEnabled()) {
                        doneButton.setEnabled(true);
                    }
                    // The left handle updates its label and the presenter's offsetStart without
                    // seeking the timeline.
                    setTimeText(startTimeTextView, (int) (audioTotalSamples * audioWaveView.getLeftHandlePosInPercents()));
                    audioWaveView.invalidate();
                    presenter.setStartFraction(fraction);
                    float timelineEndFraction = getEditor().getTimelineX(audio.getStartTime() + audio.getDuration());
                    float timelineStartFraction = getEditor().getTimelineX(audio.getStartTime());
                    timelineView.audioWaveform.setDuration(timelineEndFraction - timelineStartFraction);
                    timelineView.invalidate();

                    updateFrameButtons();
                }

                @Override
                public void onPointerMoved(float positionInPercents) {
                    audioWaveView.invalidate();
                    // The presenter turns the pointer fraction into a timeline position, so the
                    // editor follows the pointer.
                    float timelinePosition = presenter.fractionToTimelinePos(positionInPercents);
                    getEditor().seekTimelineTo(timelinePosition);

                    updateFrameButtons();
                }

                @Override
                public void onTouchDown(float fraction) {
                    // Any touch on the wave view stops a running preview and its pending pointer
                    // hide.
                    stopPlayback();
                }

                @Override
                public void onHandleSelectionChanged(boolean seekToStart) {
                    // Choosing the left handle seeks the timeline to it before the preview; for
                    // the right handle, scheduleHidePointer works out the start itself.
                    if (seekToStart) {
                        getEditor().seekTimelineTo(presenter.fractionToTimelinePos(audioWaveView.getLeftHandlePosInPercents()));
                    }
                    scheduleHidePointer(seekToStart);
                }

                @Override
                public void onScrolledByTouch(float scrollPositionInPercents) {
                }

                @Override
                public void onValuesChanged() {
                    // The presenter sets the step buttons' activated state from which handle is
                    // active and where it sits.
                    presenter.updateFadeButtons(audioWaveView, previousFrameButton, nextFrameButton);
                }
            };

            audioWaveView.setListener(waveListener);
            audioWaveView.invalidate();

            timelineView.setTimelinePositionChangedListener(position -> {
                // Timeline moves made elsewhere show the pointer and carry it along, unless the
                // wave view reports its pointer as active.
                if (!audioWaveView.isPointerActive()) {
                    audioWaveView.setPointerVisible(true);
                    audioWaveView.seekToFraction(presenter.timelinePosToFraction(position));
                }
            });

            // Sets the step buttons once for the initial handle positions.
            updateFrameButtons();
        }
    }

    /**
     * TimeFormatter treats the int as milliseconds.
     */
    private void setTimeText(TextView textView, int time) {
        textView.setText(TimeFormatter.formatMillis(time));
    }

}
