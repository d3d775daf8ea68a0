/*
 * Records microphone audio as raw PCM into a per-project file, then encodes it to AAC in an MP4
 * file that is added to the active project as a voice sound. setupSession must run first, because
 * it loads the active project and fixes rawPath and outputPath. startRecording opens an
 * AudioRecord and starts a worker thread that appends buffers to rawPath while the volatile
 * recording flag stays set; releaseRecorder clears that flag. stopRecording then either encodes
 * and saves on the IO scheduler, reporting back on the main thread, or deletes the raw file if
 * recording never started.
 */
package com.pribelio.app.ui.record_voice;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.entity.VideoProject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

import unnamed.AudioTrackEditor;
import unnamed.BasePresenter;
import unnamed.ErrorReporter;
import unnamed.DisposableObserver;
import unnamed.Emitter;
import unnamed.FileUtils;
import unnamed.IoScheduler;
import unnamed.Logger;
import unnamed.MainScheduler;
import unnamed.Observable;
import unnamed.ProjectManager;
import unnamed.SingleEmitter;

/**
 * getView is called from the recording thread and from the IO worker as well as from the main
 * thread.
 */
public class RecordVoicePresenter extends BasePresenter<RecordVoiceFragment> {

    private AudioRecord audioRecord;
    private Thread recordingThread;
    /**
     * Volatile because startRecording and releaseRecorder write it on the calling thread while
     * writeRawAudio reads it in its loop on the recording thread.
     */
    private volatile boolean recording;
    /**
     * Set only once startRecording has an initialised recorder, and never reset in this class;
     * stopRecording uses it to choose between saving and discarding.
     */
    private boolean recordingStarted;
    /**
     * Computed once when the class loads, and used both as the recorder's internal buffer size and
     * as the chunk size of each read in writeRawAudio.
     */
    private static final int minBufferSize = AudioRecord.getMinBufferSize(44100,
            16,
            2);
    /**
     * Raw PCM file under the project's audio folder; recording appends to it.
     */
    private String rawPath;
    /**
     * MP4 destination for the encoded voice; encodeRawToAac deletes any existing file there before
     * it writes.
     */
    private String outputPath;
    /**
     * Written by encodeRawToAac from the last presentation time, then passed to exportSound as
     * both length and trim end.
     */
    private int durationSeconds = 0;
    /**
     * Track index given to setupSession; exposed through getTrackIndex and passed to exportSound
     * as its start argument.
     */
    private int trackIndex;
    private VideoProject project;

    RecordVoicePresenter() {}

    private boolean encodeRecording() {
        return encodeRawToAac(rawPath, outputPath);
    }

    /**
     * Numbers the new voice one past the project's current sound count, so a project holding 2
     * sounds titles the new one with 3.
     */
    private int nextSoundIndex() {
        Collection<?> allSounds = project.getSoundList();
        return (allSounds.size() + 1);
    }

    private void saveVoiceInBackground() {
        getView().showProgress(R.string.processing);
        Observable<Boolean> source = Observable.create(new Emitter<Boolean>() {
            @Override
            public void subscribe(final SingleEmitter<Boolean> callback) throws Exception {
                try {

                    // convert data
                    boolean success = encodeRecording();

                    // The project is saved and the sound exported only after a successful encode;
                    // a failed encode still reaches onSuccess with false, which onEncodeFinished
                    // turns into a discard.
                    if (success) {
                        ProjectManager.getInstance().saveProjectState(project);

                        String title = getView().getString(R.string.sound_voice_title_prefix) + " " + nextSoundIndex();
                        // durationSeconds is valid here only because encodeRecording has just set
                        // it; it serves as both the length and the end trim point.
                        exportSound(title, 3, outputPath, trackIndex, durationSeconds, 0, durationSeconds, 0, 0);
                    }

                    callback.onSuccess(success);

                } catch (Exception e) {
                    // catch-all
                    ErrorReporter.getInstance().logException(e, RecordVoicePresenter.class.getSimpleName());
                   // Exceptions, including any from saveProjectState or exportSound, reach
                   // onError, which hides progress without calling onEncodeFinished, so the raw
                   // file is kept.
                   callback.onError(e);
                }
            }
        })        .observeOn(MainScheduler.mainThread())
                .subscribeOn(IoScheduler.io());

        // Both callbacks run on the main scheduler chosen by observeOn, while the emitter body
        // runs on the IO scheduler.
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        getView().hideProgress();
                        onEncodeFinished(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(e);
                        getView().hideProgress();
                    }
                };
                source.subscribe(observer);

                addDisposable(observer);
    }

    /**
     * Runs on the recording thread. It copies recorder buffers into rawPath until recording is
     * cleared, the activity starts finishing, or a read returns a negative code. If the file
     * cannot be opened, the failure is logged and the method returns without reading.
     */
    private void writeRawAudio() {

        // Write the output audio in byte
        byte wavData[] = new byte[minBufferSize];
        FileOutputStream fosWav = null;
        final String tempFile = rawPath;

        try {
            // Append mode adds data after anything already in the file; setupSession deletes the
            // old file so each session starts empty.
            fosWav = new FileOutputStream(tempFile, true);
        } catch (FileNotFoundException e) {
            ErrorReporter.getInstance().logException(e, RecordVoicePresenter.class.getSimpleName());
            e.printStackTrace();
        }

        if (fosWav != null) {
            try {
                // Each read blocks until the recorder has data; a read of 0 bytes writes nothing
                // and the loop tries again.
                while (recording && !getView().getActivity().isFinishing()) {
                    int result = audioRecord.read(wavData, 0, minBufferSize);
                    // Any negative error code ends the loop early. Otherwise only the bytes read
                    // are written out.
                    if (result < 0) {
                        Logger.error("Error reading audio data!");
                        break;
                    }
                    fosWav.write(wavData, 0, result);
                }
            } catch (IOException e) {
                ErrorReporter.getInstance().logException(e, RecordVoicePresenter.class.getSimpleName());
                Logger.error("Error saving recording. " + e.getMessage());
            } finally {
                if (fosWav != null) {
                    try {
                        fosWav.close();
                    } catch (IOException e) {
                        ErrorReporter.getInstance().logException(e, RecordVoicePresenter.class.getSimpleName());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Creates the recorder with the same buffer size used for reads. If it failed to initialise,
     * it gives up with an error dialog and leaves recordingStarted false.
     */
    void startRecording() {
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100,
                16,
                2, minBufferSize);

        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            getView().stopRecording();
            getView().showDialog(R.string.voice_recorder_init_error);
            return;
        }

        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeRawAudio();
            }
        });

        // Both flags are set before the thread starts, so the first loop check in writeRawAudio
        // sees recording as true.
        audioRecord.startRecording();
        recording = true;
        recordingStarted = true;
        recordingThread.start();
    }

    /**
     * Tells the view to stop, then chooses on recordingStarted between encoding and saving or
     * deleting the raw file; the recorder itself is stopped by releaseRecorder.
     */
    void stopRecording() {
        getView().stopRecording();

        if (recordingStarted) {
            recordingThread = null;
            saveVoiceInBackground();
        } else {
            discardRecording();
        }
    }

    /**
     * Deletes only the raw PCM file and asks the view to load ads; any encoded output is left as
     * it is.
     */
    void discardRecording() {
        FileUtils.deleteFile(rawPath);
        getView().loadAds();
    }

    VideoProject getVideoProject() {
        return project;
    }

    int getTrackIndex() {
        return trackIndex;
    }

    /**
     * Clearing recording first ends the loop in writeRawAudio, and stop and release then free the
     * microphone; audioRecord is nulled afterwards, so a repeat call does nothing.
     */
    void releaseRecorder() {
        if (audioRecord != null) {
            recording = false;
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * With no active project it logs, loads ads and returns, leaving project, trackIndex and both
     * paths unset.
     */
    void setupSession(int trackIndex) {

        project = VideoProjectScope.getInstance().getActiveProject(getView().getActivity());
        if (project == null) {
            Logger.error(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
            getView().loadAds();
            return;
        }

        this.trackIndex = trackIndex;

        // create the audio folder
        new File(FileUtils.getAudioPath(project.getId())).mkdirs();

        // delete existing raw file
        rawPath = FileUtils.getAudioPath(project.getId()) + "/audiorecord.raw";
        // Removing a raw file left by an earlier session matters because writeRawAudio appends
        // rather than overwrites.
        FileUtils.deleteFile(rawPath);

        // setup output AAC file
        final String finalFileName = FileUtils.getVoiceFileName(".mp4");
        // The output name comes from getVoiceFileName with an .mp4 suffix, in the same audio
        // folder as the raw file.
        outputPath = FileUtils.getAudioPath(project.getId()) + "/" + finalFileName;
    }

    // core conversion from raw PCM -> AAC in an MP4 container
    private boolean encodeRawToAac(String inputPath, String outputPath) {
        // Feeds the raw file through a MediaCodec AAC encoder and writes its output into one
        // MediaMuxer MP4 track. It returns true once a drained buffer carries end of stream, and
        // false on any exception. The finally block releases the codec, the muxer and the stream
        // on both paths.
        MediaCodec codec = null;
        MediaMuxer mux = null;
        FileInputStream fis = null;
        try {

            ByteBuffer[] inputBuffers;
            ByteBuffer[] outputBuffers;
            int audioTrackIdx = 0;

            MediaCodec.BufferInfo outBuffInfo;

            File inputFile = new File(inputPath);
            fis = new FileInputStream(inputFile);

            // delete existing file with the same name
            FileUtils.deleteFile(outputPath);

            mux = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            final int kAACProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;

            // Each wait for a codec buffer is capped at 5000 microseconds, that is 5 ms.
            final int kMaxTimeoutUs = 5000;
            final int kSampleRate = 44100;
            final int kChannelCount = 1;
            final int kBitRate = 128000;

            MediaFormat inputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, kSampleRate,
                    kChannelCount);
            inputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, kAACProfile);
            inputFormat.setInteger(MediaFormat.KEY_BIT_RATE, kBitRate);

            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(inputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();

            outBuffInfo = new MediaCodec.BufferInfo();
            // One second of 16-bit samples: 44100 * 2 bytes * 1 channel = 88200 bytes.
            byte[] tempBuffer = new byte[kSampleRate * 2 * kChannelCount];

            boolean hasMoreData = true;
            // Kept in microseconds and cast to long for each queued buffer.
            double presentationTimeUs = 0;
            int audioTrackId;
            int readBytes;
            int totalBytesRead = 0;

            do {

                int inputBufIndex = 0;
                // Fill loop: queues input until no buffer frees up within the timeout (-1) or the
                // file ends. The end is signalled by an empty buffer flagged END_OF_STREAM.
                while (inputBufIndex != -1 && hasMoreData) {
                    inputBufIndex = codec.dequeueInputBuffer(kMaxTimeoutUs);

                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = inputBuffers[inputBufIndex];
                        dstBuf.clear();

                        // Reads up to the input buffer's limit straight into tempBuffer, then
                        // copies those bytes into the codec buffer.
                        readBytes = fis.read(tempBuffer, 0, dstBuf.limit());
                        if (readBytes == -1) {
                            hasMoreData = false;
                            codec.queueInputBuffer(inputBufIndex, 0, 0, (long) presentationTimeUs,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            totalBytesRead += readBytes;
                            dstBuf.put(tempBuffer, 0, readBytes);
                            codec.queueInputBuffer(inputBufIndex, 0, readBytes, (long) presentationTimeUs, 0);
                            // Timestamp for the next buffer, from the samples read so far at 2
                            // bytes each. After 88200 bytes it is 1000000 * 44100 / 44100 =
                            // 1000000 us; the first buffer is stamped 0.
                            presentationTimeUs = 1000000L * (totalBytesRead/2) / kSampleRate;
                        }
                    }
                }

                // Drain audio
                int outputBufIndex = 0;
                // Drain loop: pulls encoded buffers until none is ready within the timeout, then
                // the outer loop refills input.
                while (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    outputBufIndex = codec.dequeueOutputBuffer(outBuffInfo, kMaxTimeoutUs);
                    if (outputBufIndex >= 0) {
                        ByteBuffer encodedData = outputBuffers[outputBufIndex];
                        // Position and limit frame the valid bytes, so the muxer writes only this
                        // sample.
                        encodedData.position(outBuffInfo.offset);
                        encodedData.limit(outBuffInfo.offset + outBuffInfo.size);

                        // Codec config buffers are released without being written to the muxer.
                        if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && outBuffInfo.size != 0) {
                            codec.releaseOutputBuffer(outputBufIndex, false);
                        } else {
                            // writeSampleData needs the mux.start call made on
                            // INFO_OUTPUT_FORMAT_CHANGED, which the encoder reports before its
                            // first data buffer.
                            mux.writeSampleData(audioTrackIdx, outputBuffers[outputBufIndex], outBuffInfo);
                            codec.releaseOutputBuffer(outputBufIndex, false);
                        }
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat audioFormat = codec.getOutputFormat();
                        Logger.info("Output format changed: " + audioFormat);
                        // The index returned by addTrack replaces the initial 0 used by
                        // writeSampleData.
                        audioTrackId = mux.addTrack(audioFormat);
                        audioTrackIdx = audioTrackId;
                        mux.start();
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Logger.error("Output buffers changed during encode!");
                        // Refreshes the cached array so later indexes point at the current
                        // buffers.
                        outputBuffers = codec.getOutputBuffers();
                    } else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // NO OP
                    } else {
                        Logger.error("Unknown return code from dequeueOutputBuffer: %d", outputBufIndex);
                    }
                }

            } while ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);
            // Reached once a drained buffer carried END_OF_STREAM; outBuffInfo still holds the
            // flags of the last dequeued buffer.
            fis.close();
            codec.stop();

            mux.stop();
            Logger.debug("Compression done ...");

            // The last input timestamp divided by 1000; after 88200 bytes have been read, that is
            // 1000000 / 1000 = 1000.
            durationSeconds = (int) (presentationTimeUs/1000);
            return true;

        } catch (Exception e) {
            ErrorReporter.getInstance().logException(e, RecordVoicePresenter.class.getSimpleName());
            Logger.error(e);
            return false;
        } finally {
            // Runs on success and on failure; muxer release errors are swallowed so the input
            // stream still gets closed.
            if (codec != null) {
                codec.release();
            }
            if (mux != null) {
                try {
                    mux.release();
                } catch (RuntimeException ignored) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * On success the files are kept and ads are unloaded; on failure discardRecording deletes the
     * raw file.
     */
    private void onEncodeFinished(boolean success) {
        getView().stopRecording();
        if (success) {
            getView().unloadAds();
        } else {
            discardRecording();
        }
    }

    /**
     * Builds an AudioTrackEditor for the current project, creates the audio entry with the literal
     * 75 as its fourth argument plus the given trim and fade values, then reloads the editor.
     */
    private void exportSound(String title, int type, String path, long start, int endTrimPoint,
                             int beginTrimPoint, int endTrimPointt, int beginTrimFade, int endTrimFade) {
        AudioTrackEditor audioTrackEditor = new AudioTrackEditor();
        audioTrackEditor.setProject(project);
        // create audio asset
        audioTrackEditor.createAudio(title, type, path, 75, start, endTrimPoint,
                beginTrimPoint, endTrimPointt, beginTrimFade, endTrimFade);
        audioTrackEditor.reload();
    }
}
