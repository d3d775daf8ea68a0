/*
 * This screen lets the user pick a start cut and an end cut on one audio track, toggle fade in and
 * fade out, and return the chosen offsets. The audio comes either from a file path in the intent
 * extras or from a stored AudioData record looked up by id. onCreate reads these extras, creates
 * the MediaPlayer, links the two wave views and decodes the waveform off the main thread. Decoding
 * first prepares the player, which sets durationMs, so every fraction-to-millisecond conversion
 * after that depends on it. Cut positions are fractions 0..1 of the track: the first wave view
 * edits the start cut and the second edits the end cut.
 */
package com.pribelio.app.ui.trimmusic;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.exception.UnsupportedAudioFileFormatException;
import com.pribelio.app.ui.activity.BaseActivity;
import com.pribelio.app.ui.dialog.DialogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import unnamed.AdHelper;
import unnamed.AudioTrackEditor;
import unnamed.AudioWaveformDecoder;
import unnamed.ErrorReporter;
import unnamed.SessionManager;
import unnamed.TimeFormatter;
import unnamed.Logger;
import unnamed.CompositeDisposable;
import unnamed.DisposableObserver;
import unnamed.IoScheduler;
import unnamed.MainScheduler;
import unnamed.Observable;

public class TrimMusicActivity extends BaseActivity {

    @BindView(R.id.trim_music_ad_layout)
    ViewGroup adLayout;
    @BindView(R.id.start_audio_view)
    TrimAudioWaveView mStartMusicView;
    @BindView(R.id.end_audio_view)
    TrimAudioWaveView mStopMusicView;
    @BindView(R.id.start_time_tv)
    TextView mStartTimeTV;
    @BindView(R.id.stop_time_tv)
    TextView mStopTimeTV;
    @BindView(R.id.fade_in_toggle_button)
    TextView fadeInButton;
    @BindView(R.id.fade_out_toggle_button)
    TextView fadeOutButton;
    @BindView(R.id.trim_music_play_button)
    ImageButton mPlayButton;

    /**
     * Both this handler and pauseHandler are created on the main thread, so the runnables posted
     * to them run there and may touch views.
     */
    private Handler progressHandler = new Handler();
    /**
     * Becomes true only after preparePlayer succeeds, and false again on failure or release;
     * playback calls check it first.
     */
    private boolean prepared;
    private boolean paused;
    /**
     * Starts as the intent's duration extra, or -1 if it is absent, and is replaced by the
     * player's duration once preparePlayer succeeds.
     */
    private int durationMs;

    /**
     * Progress loop that runs every 100 ms once started by preparePlayer. It removes its own
     * pending post first, so a second start from a repeated preparePlayer does not leave two
     * copies looping.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            Handler handler = progressHandler;
            handler.removeCallbacks(this);
            boolean endOfPlayback = false;
            if (mediaPlayer != null && !paused) {
                // Playback position as a fraction. For example, 30000 ms of 120000 gives 0.25; if
                // the end cut is at 0.2, it is clamped to 0.2 and playback pauses at the end cut.
                double percentCompleted = mediaPlayer.getCurrentPosition() / (double) durationMs;
                double cutLResult = mStopMusicView.getCutLinePositionOnTrackInPercents();
                if (percentCompleted > cutLResult) {
                    percentCompleted = cutLResult;
                    endOfPlayback = true;
                }
                mStartMusicView.seekPointerIfMoved(percentCompleted);
                mStopMusicView.seekPointerIfMoved(percentCompleted);
                if (endOfPlayback) {
                    pausePlayback();
                }
            }
            // It posts itself again even while paused or after the player is gone, so only
            // releasePlayer's removeCallbacks stops the loop.
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Written on the background thread by decodeWaveformAsync and read on the main thread by
     * refreshWaveViews after success.
     */
    private float[] waveform;
    private String audioTitle;
    private String audioFilePath;
    private AudioData audioData;
    private Handler pauseHandler;
    /**
     * Pauses playback; it is scheduled 1.5 s after a start-handle release, so the preview of the
     * start is short.
     */
    private Runnable pauseRunnable;
    private File audioFile;
    private MediaPlayer mediaPlayer;
    private CompositeDisposable disposables;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trim_music);
        ButterKnife.bind(this);
        setTopBarTitle(R.string.trim_music);

        //get data from intent
        readIntentExtras();

        // Holds the decode subscription so that onDestroy can dispose it.
        disposables = new CompositeDisposable();

        pauseHandler = new Handler();
        mediaPlayer = new MediaPlayer();
        prepared = false;
        paused = true;

        // Both flags must be set before bindWaveListeners, because the listeners' pause and play
        // paths read them.
        pauseRunnable = (Runnable) () -> pausePlayback();

        //listener for wave views to synchronize movements
        bindWaveListeners();
        // decode the waveform in the background
        loadWaveform();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pending decode before releasing the player, which the decode also uses through
        // preparePlayer.
        disposables.dispose();
        releasePlayer();
    }

    /**
     * Shows a progress indicator and decodes on the io scheduler with results observed on the main
     * thread. Success draws the views; an error shows a dialog whose button cancels and closes the
     * screen.
     */
    private void loadWaveform() {
        showProgress(R.string.loading);
        disposables.add(
                decodeWaveformAsync(this)
                        .subscribeOn(IoScheduler.io())
                        .observeOn(MainScheduler.mainThread())
                        .subscribeWith(new DisposableObserver<float[]>() {
                            @Override
                            public void onSuccess(float[] waveform) {
                                hideProgress();
                                refreshWaveViews();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                hideProgress();
                                Logger.error(throwable);
                                DialogHelper.showMessageDialog(TrimMusicActivity.this,
                                        getString(R.string.msg_cannot_read_media_file),
                                        true,
                                        (dialog, i) -> cancelAndFinish());
                            }
                        })
        );
    }

    private Observable<float[]> decodeWaveformAsync(final Context context) {
        return Observable.create(emitter -> {
            try {
                // Stored in the field as well as emitted, because refreshWaveViews reads the field
                // rather than the emitted value.
                waveform = decodeWaveform(context);
                emitter.onSuccess(waveform);
            } catch (Exception e) {
                ErrorReporter.getInstance().logException(e, TrimMusicActivity.class.getSimpleName());
                emitter.onError(e);
            }
        });
    }

    /**
     * The player is prepared before the sample count is chosen, because the count comes from
     * durationMs. The rule is 4 samples per second of audio with a minimum of 250: 180000 ms gives
     * 720 samples, and 30000 ms gives 120, which is raised to 250. If preparation failed and
     * durationMs is still -1, the count is 250.
     */
    private float[] decodeWaveform(Context context) throws IOException, UnsupportedAudioFileFormatException {
        AudioWaveformDecoder audioWaveformDecoder = new AudioWaveformDecoder();
        if (audioFilePath != null) {
            audioFile = new File(audioFilePath);
        }

        preparePlayer();

        int minOutputSamples = 250;
        int outputSamples = durationMs * 4 / 1000 > minOutputSamples ?
                durationMs * 4 / 1000 : minOutputSamples;

        // The source is chosen in the same order as setPlayerSource: the intent path first, then
        // an asset named by the record, then the record's file path.
        if (audioFilePath != null) {
            return audioWaveformDecoder.decodeFromFile(audioFilePath, durationMs, outputSamples);
        } else {
            if (audioData.isFromAssets()) {
                return audioWaveformDecoder.decodeFromAssets(
                        audioData.getFile(),
                        context.getAssets(),
                        durationMs,
                        outputSamples
                );
            }

            return audioWaveformDecoder.decodeFromFile(
                    audioData.getFile(),
                    durationMs,
                    outputSamples
            );
        }
    }

    /**
     * Resetting first lets this run again when seekAndPlay finds the player unprepared. On success
     * it records the duration and starts the progress loop. An IllegalStateException or
     * IllegalArgumentException resets the player, while an IOException only logs; either way
     * prepared ends false, and that flag is returned.
     */
    private boolean preparePlayer() {
        try {
            mediaPlayer.reset();
            setPlayerSource();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
            // When the track ends naturally, both pointers move to the track end and the play
            // button shows the stopped state.
            mediaPlayer.setOnCompletionListener(player -> {
                paused = true;
                mStartMusicView.seekPointerToFraction(1);
                mStopMusicView.seekPointerToFraction(1);
                mStartMusicView.invalidate();
                mStopMusicView.invalidate();
                updatePlayButton();
            });
            durationMs = mediaPlayer.getDuration();
            progressHandler.postDelayed(progressUpdater, 100);
            prepared = true;
        } catch (IllegalStateException | IllegalArgumentException ise) {
            ErrorReporter.getInstance().logException(ise, TrimMusicActivity.class.getSimpleName());
            mediaPlayer.reset();
            prepared = false;
        } catch (IOException ioException) {
            ErrorReporter.getInstance().logException(ioException, TrimMusicActivity.class.getSimpleName());
            ioException.printStackTrace();
            prepared = false;
        }
        return prepared;
    }

    /**
     * Dragging the start view updates the start time label and copies its left-handle pixel
     * position into the stop view, so both views draw the same start; the stop view does the same
     * for the right handle. Touch-down in either view hides that view's pointer and pauses
     * playback. Releasing a handle plays a short preview through seekAfterHandleRelease.
     */
    private void bindWaveListeners() {
        mStartMusicView.setListener(new TrimAudioWaveView.Listener() {
            @Override
            public void onScrolledByTouch(float percent) {
                // The label is built from the cut line's fraction times durationMs, not from the
                // percent argument.
                setTimeText(mStartTimeTV, percentToMillis(mStartMusicView.getCutLinePositionOnTrackInPercents()));
                mStartMusicView.invalidate();
                mStopMusicView.setLeftHandlePosX(mStartMusicView.getLeftHandlePosX());
                mStopMusicView.invalidate();
            }

            @Override
            public void onLeftHandleMoved(float percent) {
                onScrolledByTouch(percent);
            }

            @Override
            public void onTouchDown(float percent) {
                // hide cursor until touch has been released
                mStartMusicView.setPointerVisible(false);
                pausePlayback();
            }

            @Override
            public void onValuesChanged() {

            }

            @Override
            public void onHandleSelectionChanged(boolean selected) {
                //seek when handle released
                seekAfterHandleRelease(true);
            }

            @Override
            public void onRightHandleMoved(float percent) {

            }

            @Override
            public void onPointerMoved(float percent) {

            }
        });

        mStopMusicView.setListener(new TrimAudioWaveView.Listener() {
            @Override
            public void onScrolledByTouch(float percent) {
                setTimeText(mStopTimeTV, percentToMillis(mStopMusicView.getCutLinePositionOnTrackInPercents()));
                mStopMusicView.invalidate();
                mStartMusicView.setRightHandlePosX(mStopMusicView.getRightHandlePosX());
                mStartMusicView.invalidate();
            }

            @Override
            public void onRightHandleMoved(float percent) {
                onScrolledByTouch(percent);
            }

            @Override
            public void onTouchDown(float percent) {
                // hide cursor until touch has been released
                mStopMusicView.setPointerVisible(false);
                pausePlayback();
            }

            @Override
            public void onValuesChanged() {

            }

            @Override
            public void onHandleSelectionChanged(boolean selected) {
                //seek when handle released
                seekAfterHandleRelease(false);
            }

            @Override
            public void onLeftHandleMoved(float percent) {

            }

            @Override
            public void onPointerMoved(float percent) {

            }
        });
    }

    /**
     * The start side plays from the start cut and auto-pauses after 1.5 s. The end side starts 1.5
     * s before the end cut, but never before the start cut, and the progress loop stops it at the
     * end cut. For example, with 60000 ms, an end cut of 0.5 and a start cut of 0.45, the step is
     * 0.025, so the seek goes to 0.475 (28500 ms); with a start cut of 0.49 it goes to 0.49.
     */
    private void seekAfterHandleRelease(boolean fromStartTrack) {
        float seekPos;
        if (fromStartTrack) { // play from the start cut
            playFromStartCut();

            // remove pause callbacks and schedule it after 1.5 seconds
            pauseHandler.removeCallbacks(pauseRunnable);
            pauseHandler.postDelayed(pauseRunnable, 1500);
        } else { //to end track
            seekPos = mStopMusicView.getCutLinePositionOnTrackInPercents();
            //make a point for cursor 1.5 seconds before end cursor
            float oneSample = (float) 1500 / (float) durationMs;
            seekPos = seekPos - oneSample >= mStartMusicView.getCutLinePositionOnTrackInPercents() ?
                    seekPos - oneSample : mStartMusicView.getCutLinePositionOnTrackInPercents();
            seekAndPlay(seekPos);
        }
    }

    private void setTimeText(TextView textViewToSet, int timeMilliseconds) {
        textViewToSet.setText(TimeFormatter.formatMillis(timeMilliseconds));
    }

    /**
     * Takes a fraction, not a percentage, and truncates: 0.25 of 120000 gives 30000.
     */
    private int percentToMillis(double percent) {
        return (int) (durationMs * percent);
    }

    /**
     * Acts only while paused, so a call during playback is ignored. If the player is unprepared it
     * prepares once and retries, and it recurses only when preparation succeeded, so it goes at
     * most one level deep.
     */
    private void seekAndPlay(float seekPos) {
        if (prepared) {
            if (paused) {
                paused = false;
                updatePlayButton();
                mediaPlayer.seekTo((int) (durationMs * seekPos));
                mediaPlayer.start();
                //show seek pointer again
                mStartMusicView.setPointerVisible(true);
                mStartMusicView.seekPointerToFraction(seekPos);
                mStartMusicView.invalidate();
                mStopMusicView.setPointerVisible(true);
                mStopMusicView.seekPointerToFraction(seekPos);
                mStopMusicView.invalidate();
            }
        } else {
            //if not prepared, prepare the player first
            preparePlayer();
            if (prepared) {
                //call again to seek and play
                seekAndPlay(seekPos);
            }
        }
    }

    private void playFromStartCut() {
        seekAndPlay(mStartMusicView.getCutLinePositionOnTrackInPercents());
    }

    /**
     * The file stream is closed right after setDataSource takes its descriptor. An asset shares
     * one descriptor with other data, so its start offset and length must be passed so that only
     * its bytes are played.
     */
    private void setPlayerSource() throws IOException {
        if (audioFilePath != null && audioFile != null) {
            FileInputStream inputStream = new FileInputStream(audioFile);
            try {
                mediaPlayer.setDataSource(inputStream.getFD());
            } finally {
                inputStream.close();
            }
        } else {
            if (audioData.isFromAssets()) {
                AssetFileDescriptor afd = getAssets().openFd(audioData.getFile());
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                mediaPlayer.setDataSource(audioData.getFile());
            }
        }
    }

    /**
     * Does nothing unless the player is prepared; otherwise it always cancels a pending
     * auto-pause. It pauses only if the player is actually playing, so repeated calls are
     * harmless.
     */
    private void pausePlayback() {
        if (prepared) {
            pauseHandler.removeCallbacks(pauseRunnable);
            if (!paused && mediaPlayer.isPlaying()) {
                paused = true;
                updatePlayButton();
                mediaPlayer.pause();
            }
        }
    }

    private void updatePlayButton() {
        mPlayButton.setActivated(!paused);
    }


    /**
     * Stops the progress loop before releasing the player so the loop cannot use it afterwards.
     * Setting mediaPlayer to null and prepared to false lets a second call, as when onDestroy
     * follows cancel or done, pass through without touching the player.
     */
    private void releasePlayer() {
        progressHandler.removeCallbacks(progressUpdater);
        if (prepared) {
            pausePlayback();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    /**
     * The button's activated state serves as the playing flag. pausePlayback and seekAndPlay may
     * then set it again from paused through updatePlayButton.
     */
    @OnClick
    void onPlayButtonClicked(View self) {
        boolean isPlaying = self.isActivated();
        self.setActivated(!isPlaying);

        if (isPlaying) {
            pausePlayback();
        } else {
            playFromStartCut();
        }
    }

    /**
     * Only flips the toggle; applyAndFinish reads the fade state from it.
     */
    @OnClick
    void onFadeButtonClicked(View view) {
        view.setActivated(!view.isActivated());
    }

    @OnClick
    void onClickDone() {
        applyAndFinish();
    }

    @OnClick
    public void onClickCancel() {
        cancelAndFinish();
    }

    /**
     * Turns the cut fractions into truncated millisecond offsets. For example, 120000 ms with cuts
     * at 0.1 and 0.6 gives a start of 12000, an end of 72000 and a duration of 60000. Fades are
     * sent as 1 or 0. A loaded record is updated and saved through AudioTrackEditor, and the
     * result intent is filled in either case.
     */
    private void applyAndFinish() {
        int startOffset = (int) (durationMs * mStartMusicView.getCutLinePositionOnTrackInPercents());
        int endOffset = (int) (durationMs * mStopMusicView.getCutLinePositionOnTrackInPercents());
        int musicDuration = endOffset - startOffset;
        int fadeIn = fadeInButton.isActivated() ? 1 : 0;
        int fadeOut = fadeOutButton.isActivated() ? 1 : 0;

        if (audioData != null) {
            audioData.setDuration(musicDuration);
            audioData.setOffsetStart(startOffset);
            audioData.setOffsetEnd(endOffset);
            audioData.setFadeIn(fadeIn);
            audioData.setFadeOut(fadeOut);

            AudioTrackEditor editor = new AudioTrackEditor();
            editor.setProject(audioData.getProject());
            editor.updateAudio(audioData);
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("videoshop_audio_title", audioTitle);
        // Null when the audio came from a stored record, because readIntentExtras reads the record
        // only when no path was given.
        resultIntent.putExtra("videoshop_audio_file", audioFilePath);
        resultIntent.putExtra("videoshop_audio_offset_start", startOffset);
        resultIntent.putExtra("videoshop_audio_offset_end", endOffset);
        resultIntent.putExtra("videoshop_audio_duration", musicDuration);
        resultIntent.putExtra("videoshop_audio_fade_in", fadeIn);
        resultIntent.putExtra("videoshop_audio_fade_out", fadeOut);
        setResult(RESULT_OK, resultIntent);

        releasePlayer();
        finish();
    }

    /**
     * Returns a cancelled result with an empty intent. It is also the error dialog's action when
     * the waveform cannot be decoded.
     */
    private void cancelAndFinish() {
        setResult(RESULT_CANCELED, new Intent());
        releasePlayer();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Any exception while releasing is logged so that back navigation still goes ahead.
        try {
            releasePlayer();
        } catch (Exception e) {
            ErrorReporter.getInstance().logException(e, TrimMusicActivity.class.getSimpleName());
            Logger.error(e);
        }

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdHelper.onResume(adLayout);
        // track the screen
        SessionManager.getInstance().trackScreen(this, "Trim Music");
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
        // pausePlayback removes the auto-pause only when the player is prepared, so it is removed
        // here in every case.
        pauseHandler.removeCallbacks(pauseRunnable);
        AdHelper.onPause(adLayout);
    }

    /**
     * Converts the record's stored millisecond offsets into fractions, or uses the full range 0..1
     * when there is no record. For example, an offset start of 15000 of 60000 gives 0.25. Both
     * views get the same waveform and the same cuts, differing only in trim mode.
     */
    private void refreshWaveViews() {
        float offsetStartPos = 0;
        float offsetEndPos = 1;

        if (audioData != null) {
            fadeInButton.setActivated(audioData.isFadeIn());
            fadeOutButton.setActivated(audioData.isFadeOut());

            int offsetStartMs = audioData.getOffsetStart();
            int offsetEndMs = audioData.getOffsetEnd();
            offsetStartPos = offsetStartMs / (float) durationMs;
            offsetEndPos = offsetEndMs / (float) durationMs;
            setTimeText(mStartTimeTV, offsetStartMs);
            setTimeText(mStopTimeTV, offsetEndMs);
        }

        mStartMusicView.setup(waveform,
                TrimAudioWaveView.TrimMode.FROM_START,
                offsetStartPos,
                offsetEndPos
        );
        mStopMusicView.setup(waveform,
                TrimAudioWaveView.TrimMode.FROM_END,
                offsetStartPos,
                offsetEndPos
        );

        // The start view's left handle and the stop view's right handle cannot be selected.
        mStartMusicView.setLeftHandleSelectable(false);
        mStopMusicView.setRightHandleSelectable(false);

        mStartMusicView.seekPointerToFraction(mStartMusicView.getCutLinePositionOnTrackInPercents());
        // Both pointers start at the start cut, where playback from the play button begins.
        mStopMusicView.seekPointerToFraction(mStartMusicView.getCutLinePositionOnTrackInPercents());

        // Without a record, the time labels come from the views' cut lines, because the block
        // above did not set them.
        if (audioData == null) {
            setTimeText(mStartTimeTV, percentToMillis(mStartMusicView.getCutLinePositionOnTrackInPercents()));
            setTimeText(mStopTimeTV, percentToMillis(mStopMusicView.getCutLinePositionOnTrackInPercents()));
        }
        mStartMusicView.invalidate();
        mStopMusicView.invalidate();
    }

    /**
     * Either a file path is given, or a record id is used to load AudioData. A failed lookup is
     * logged and leaves audioData null.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        audioTitle = intent.getStringExtra("videoshop_audio_title");
        audioFilePath = intent.getStringExtra("videoshop_audio_file");
        audioFile = null;
        durationMs = intent.getIntExtra("videoshop_audio_duration", -1);
        if (audioFilePath == null) {
            int id = getIntent().getIntExtra("audio_id", 0);
            try {
                audioData = getDatabaseHelper().audioDao().queryForId(id);
                Logger.debug("loaded audio: %s", audioData.toString());
            } catch (Exception e) {
                ErrorReporter.getInstance().logException(e, TrimMusicActivity.class.getSimpleName());
                Logger.error(e);
            }
        }
    }
}
