/*
 * Holds the trim state for the sound clip being edited and converts between fractions of the whole
 * audio, counts and timeline positions. loadAudioData takes the active audio from
 * VideoProjectScope, measures its length into totalSamples and binds the audio to the view. It
 * then decodes a peak waveform on the IO scheduler and delivers it to onWaveformLoaded on the main
 * thread. While the user drags, setStartFraction, setEndFraction and setFadeFlags change the
 * in-memory AudioData directly, and saveTrim reloads it, applies the final values and writes them
 * through AudioTrackEditor. The conversions use totalSamples and audioData, so loadAudioData must
 * have run first.
 */
package com.pribelio.app.ui.trimsound;

import android.content.Context;

import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.exception.UnsupportedAudioFileFormatException;
import com.pribelio.app.ui.common.widget.ContinuousClickImageView;
import com.pribelio.app.ui.common.widget.trimtimeline.TrimHandleBase;
import com.pribelio.app.ui.trimmusic.TrimAudioWaveView;

import java.io.IOException;
import java.sql.SQLException;

import unnamed.AudioTrackEditor;
import unnamed.BasePresenter;
import unnamed.ErrorReporter;
import unnamed.Logger;
import unnamed.MediaFileUtils;
import unnamed.ProjectManager;
import unnamed.AudioWaveformDecoder;
import unnamed.DisposableObserver;
import unnamed.Emitter;
import unnamed.IoScheduler;
import unnamed.MainScheduler;
import unnamed.Observable;
import unnamed.SingleEmitter;

public class TrimSoundPresenter extends BasePresenter<TrimSoundFragment> {

    /**
     * Data object, stores audio file's data.
     */
    private AudioData audioData;

    /**
     * Full length from MediaFileUtils; it stays 0 until loadAudioData measures the audio.
     */
    private long totalSamples;

    /**
     * Set by loadActiveProject and may stay null, since that case is only logged.
     */
    private VideoProject project;

    TrimSoundPresenter() {
        super();
    }

    /**
     * @return given fraction of the audio as a position on the timeline
     */
    public float fractionToTimelinePos(float fraction) {
        // Inverse of timelinePosToFraction, clamped below at 0 but not above. With total 50000,
        // startTime 1000 and offsetStart 10000, fraction 0.5 gives 25000 + 1000 - 10000 = 16000.
        float pos = fraction * totalSamples + audioData.getStartTime() - audioData.getOffsetStart();
        return pos < 0 ? 0 : pos;
    }

    public void setEndFraction(float fraction) {
        // The offset is truncated to int, and duration is kept equal to end minus start; nothing
        // is stored until saveTrim.
        audioData.setOffsetEnd((int) (fraction * totalSamples));
        audioData.setDuration(audioData.getOffsetEnd() - audioData.getOffsetStart());
    }

    public VideoProject getProject() {
        return project;
    }

    public void loadActiveProject() {
        // Needs an attached view for its context. A missing project is logged, not thrown.
        project = VideoProjectScope.getInstance().getActiveProject(getView().getContext());
        if (project == null) {
            Logger.error(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
        }
    }

    /**
     * Reloads {@code audioData} from the database, dropping unsaved changes.
     */
    public void refreshAudioData() {
        if (audioData != null) {
            // A failed reload is reported and swallowed, leaving audioData as it was.
            try {
                audioData.refresh();
            } catch (SQLException e) {
                ErrorReporter.getInstance().report(e, TrimSoundPresenter.class.getSimpleName());
                e.printStackTrace();
            }
        }
    }

    /**
     * @return represents given position as fraction (relative to all audio duration)
     */
    public float timelinePosToFraction(float timelinePosition) {
        // Clamped to 0..1. The same example as above, 10000 - 1000 + 16000 = 25000 over 50000,
        // gives 0.5.
        final float fraction = (audioData.getOffsetStart() - audioData.getStartTime() + timelinePosition) / totalSamples;
        if (fraction < 0) {
            return 0;
        } else if (fraction > 1f) {
            return 1f;
        }
        return fraction;
    }

    public void setStartFraction(float fraction) {
        // Mirrors setEndFraction: with total 50000, fraction 0.2 sets offsetStart to 10000.
        audioData.setOffsetStart((int) (fraction * totalSamples));
        audioData.setDuration(audioData.getOffsetEnd() - audioData.getOffsetStart());
    }

    /**
     * Loads the active audio and its waveform
     */
    public void loadAudioData(int audioId, int maxPointCount) {
        audioData = VideoProjectScope.getInstance().getActiveAudio();

        if (audioData != null) {
            // Asset audio is measured through an asset file descriptor, other audio through its
            // file path.
            if (audioData.isFromAssets()) {
                try {
                    totalSamples = MediaFileUtils.getAssetAudioLength(getView().getContext().getAssets().openFd(audioData.getFile()));
                } catch (IOException e) {
                    ErrorReporter.getInstance().report(e, TrimSoundPresenter.class.getSimpleName());
                    Logger.error(e);
                    // On a read error nothing is bound or decoded.
                    return;
                }
            } else {
                totalSamples = MediaFileUtils.getAudioLength(audioData.getFile());
            }
            // Binding comes before decoding, so labels and toggles show during the decode.
            getView().bindAudioData(audioData);
            loadWaveform(maxPointCount);
        }
    }

    public float getFrameStepFraction() {
        // One step is 30 units of the total: 30/60000 = 0.0005.
        return 30 / (float) totalSamples;
    }

    private void loadWaveform(int maxPointCount) {
        // Decoding runs on the IO scheduler and the result is handled on the main thread, where
        // view calls belong.
        Observable<float[]> wf = computeWaveform(getView().getContext(), maxPointCount)
                .subscribeOn(IoScheduler.io())
                .observeOn(MainScheduler.mainThread());
        DisposableObserver<float[]> observer = new DisposableObserver<float[]>() {
            @Override
            public void onSuccess(float[] peakValues) {
                getView().onWaveformLoaded(audioData, totalSamples, peakValues);
            }

            @Override
            public void onError(Throwable e) {
                Logger.error(e);
            }
        };
        wf.subscribeWith(observer);
        // The observer is registered with the presenter's disposables along with its other
        // subscriptions.
        addDisposable(observer);
    }

    private Observable<float[]> computeWaveform(final Context context, final int maxPointCount) {
        return Observable.create(new Emitter<float[]>() {
            @Override
            public void subscribe(SingleEmitter<float[]> emitter) throws Exception {
                // A decode failure is reported here and then passed on to the observer's onError.
                try {
                    emitter.onSuccess(decodeWaveform(context, maxPointCount));
                } catch (Exception e) {
                    ErrorReporter.getInstance().report(e, TrimSoundPresenter.class.getSimpleName());
                    emitter.onError(e);
                }
            }
        });
    }

    /*
     * Sets isFadeIn, isFadeOut flags
     */
    public void setFadeFlags(boolean isFadeIn, boolean isFadeOut) {
        // Booleans are stored as 1 and 0.
        audioData.setFadeIn(isFadeIn ? 1 : 0);
        audioData.setFadeOut(isFadeOut ? 1 : 0);
    }

    /**
     * When user clicks "Done" button saves new offsetStart and offsetEnd values
     */
    public void saveTrim(boolean isFadeIn, boolean isFadeOut, float startFraction, float endFraction) {
        if (audioData != null) {
            // The reload first discards the live edits made while dragging, and the project state
            // is saved while audioData still holds the stored values.
            refreshAudioData();

            ProjectManager.getInstance().saveProjectState(project);

            // With total 50000 and fractions 0.2 and 0.8, this yields 10000 and 40000, and a
            // duration of 30000.
            int trimStart = (int) (startFraction * totalSamples);
            int trimEnd = (int) (endFraction * totalSamples);
            audioData.setDuration(trimEnd - trimStart);
            audioData.setOffsetStart((int) (startFraction * totalSamples));
            audioData.setOffsetEnd((int) (endFraction * totalSamples));
            audioData.setFadeIn(isFadeIn ? 1 : 0);
            audioData.setFadeOut(isFadeOut ? 1 : 0);
            AudioTrackEditor audioTrackEditor = new AudioTrackEditor();
            audioTrackEditor.setProject(audioData.getProject());
            audioTrackEditor.updateAudio(audioData);
            // finishEditing stops playback and closes the screen.
            getView().finishEditing();
        }
    }

    public int fractionToSampleCount(float fraction) {
        // Truncates: 0.02 of 100000 gives 2000.
        return (int) (fraction * totalSamples);
    }

    public float sampleCountToFraction(int sampleCount) {
        // Float division, so 2000 of 100000 gives 0.02 instead of 0.
        return sampleCount / (float) totalSamples;
    }

    private float[] decodeWaveform(Context context, int maxPointCount) throws IOException, UnsupportedAudioFileFormatException {
        Logger.debug("Visible sample count: " + maxPointCount);
        AudioWaveformDecoder waveformDecoder = new AudioWaveformDecoder();

        if (audioData.isFromAssets()) {
            // The length and the view's requested point count go to the decoder along with the
            // file.
            return waveformDecoder.decodeFromAssets(audioData.getFile(), context.getAssets(), totalSamples, maxPointCount);
        } else {
            return waveformDecoder.decodeFromFile(audioData.getFile(), totalSamples, maxPointCount);
        }
    }

    public void updateFadeButtons(TrimAudioWaveView audioWaveView, ContinuousClickImageView previousButton, ContinuousClickImageView nextButton) {
        // Sets the step buttons' activated state, which is separate from the enabled state set by
        // the fragment's updateFrameButtons; both start on.
        previousButton.setActivated(true);
        nextButton.setActivated(true);

        final TrimHandleBase leftHandle = audioWaveView.getHandleBtnLeft();
        final TrimHandleBase rightHandle = audioWaveView.getHandleBtnRight();

        // With no active handle, both buttons are turned off.
        if (!leftHandle.isActive() && !rightHandle.isActive()) {
            previousButton.setActivated(false);
            nextButton.setActivated(false);
        }

        // An active left handle at the bar start turns off previous; touching the right handle
        // turns off next.
        if (leftHandle.isActive()) {
            if (leftHandle.getPosition() == audioWaveView.getBarStartX()) {
                previousButton.setActivated(false);
            }
            if (leftHandle.getPosition() == rightHandle.getPosition()) {
                nextButton.setActivated(false);
            }
        }

        // An active right handle at the bar end turns off next; touching the left handle turns off
        // previous.
        if (rightHandle.isActive()) {
            if (rightHandle.getPosition() == audioWaveView.getBarEndX()) {
                nextButton.setActivated(false);
            }
            if (rightHandle.getPosition() == leftHandle.getPosition()) {
                previousButton.setActivated(false);
            }
        }
    }
}
