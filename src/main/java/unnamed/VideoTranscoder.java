/*
 * Turns a whole project, one clip or a list of clips into one MPEG-4 file written through a shared
 * MediaMuxer. Each clip's video track is decoded, rendered through an OpenGL output pipeline with
 * per-clip rotation, flip, scale and zoom, and encoded again by the subclass. Audio goes one of
 * three ways: copied per clip, re-encoded per clip through a Sonic speed stream, or mixed from all
 * clips and soundtrack items after the video loop and encoded to AAC. The public transcode methods
 * prepare the clip list and the audio flags, then call runTranscode, which opens and releases the
 * codecs, muxer and pipeline on both the success and the failure path. Setters must be called
 * before a transcode call, and progress goes to ProgressListener, with the video share bounded by
 * progressWeight.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.view.Surface;

import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.vinuxproject.sonic.Sonic;

/**
 * Per-run state lives in fields that the clip loop, the audio passes and the subclass share.
 * runTranscode resets processedDuration, clipProcessed and lastTimestampUs at its start, so the
 * same instance can run again after a transcode ends.
 */
public abstract class VideoTranscoder {

    /**
     * Gates both copyAudio and mixAudio in every transcode method, so when it is false no audio
     * reaches the muxer from this class. setAudioConfig forces it to false when the config is
     * disabled.
     */
    protected boolean cloneAudioEnabled = false;

    protected boolean frameEnabled = true;
    /**
     * Only read in this class: runTranscode checks it after each decoded clip and stops the clip
     * loop when it is true.
     */
    protected boolean endReached;
    protected boolean needAudioTrack;
    protected boolean verbose = false;
    /**
     * Polled by the clip loop and both audio loops. When it is still set at the end of a
     * successful runTranscode, the output file is deleted and the flag is cleared again.
     */
    protected boolean cancelled;
    /**
     * Trim bounds in milliseconds, as setTrimRange documents, where 0 means no bound. Code that
     * needs microseconds multiplies them by 1000.
     */
    protected long startTime, endTime;
    protected SpeedAdjuster speedAdjuster;
    protected MediaCodec videoCodec;
    protected MediaCodec auxCodec;
    protected long sampleCount = 0;
    protected int bufferCount;
    protected double frameIntervalUs, frameInterval;
    protected MediaCodec audioCodec;
    protected MediaFormat audioFormat;
    protected MediaFormat videoFormat;
    protected MediaMuxer muxer;
    /**
     * Muxer track that every audio path writes to: the mixed encoder, the per-clip copy and the
     * speed-adjusted pass all use this one index.
     */
    protected int audioTrackIndex;
    /**
     * Compared with lastTimestampUs, so it is in microseconds. Per-clip audio passes run only
     * while it is above 0, and after each pass it and lastTimestampUs are set to the larger of the
     * two.
     */
    protected long segmentLength;

    private Context appContext;


    /**
     * Milliseconds of output that progress is measured against. runTranscode sets it to endTime
     * when that trims the clips, else to clipTotalDuration.
     */
    private long outputDuration;


    /**
     * Last audio presentation time in microseconds. Each per-clip audio pass starts from it, so
     * audio written for one clip is not overlapped by the next.
     */
    private long lastTimestampUs;
    /**
     * Sum of the measured clip durations plus the intro duration, in milliseconds, set by
     * measureClipDurations. It is the mixer's end when no trim end applies.
     */
    private long clipTotalDuration;
    private List<VideoClip> clips;
    private BaseGlFilter renderer;

    private VideoLayout layoutHelper;
    private VideoProject project;
    private ProgressListener progressListener;
    private String outputPath;
    private boolean portraitAllowed;
    private boolean fitToScreen;
    private int width;
    private int height;

    /**
     * Bits per second passed to the video format, 3,000,000 unless setVideoBitrate changes it
     * before runTranscode builds the format.
     */
    protected int videoBitrate = 3000000;
    protected int frameRate = 30;
    private int lastPercent;
    /**
     * Passed as the key-frame interval when the video format is built.
     */
    protected int keyFrameInterval = 1;

    /**
     * AAC MIME type used for the mixed-audio encoder and its format.
     */
    private String audioMime = "audio/mp4a-latm";
    private int aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;


    private FilterType scaleType = FilterType.NORMAL;
    protected VideoDecoder videoDecoder;
    private float zoomFactor = 1.0f;

    private VideoLayout.Orientation orientation = VideoLayout.Orientation.LANDSCAPE;

    private VideoSettings transition = VideoSettings.NONE;
    /**
     * Converted to a scale by the layout helper and handed to the output pipeline.
     */
    private int fillLevel = 0;

    /**
     * Share of the 0–100 progress range given to video; audio progress fills the rest. It stays
     * 100 when no audio is encoded, and runTranscode sets 90 when mixing and 50 when
     * speed-adjusted audio is enabled.
     */
    private int progressWeight = 100;
    private boolean smoothScaling = true;
    /**
     * Set only by transcodeProject. It turns on the per-clip rotate angle, flip, rotation offset
     * and offset swapping in decodeVideoClip.
     */
    private boolean projectMode;

    /**
     * Becomes true after the first decoded clip, after which the trim-start skip in runTranscode
     * no longer applies.
     */
    private boolean clipProcessed = false;
    /**
     * Milliseconds of clips already passed in the current run, skipped ones included. It gives
     * each clip its seek point and its output time offset.
     */
    protected long processedDuration;

    private boolean includeSoundtrack = true;
    /**
     * Collects non-fatal errors, such as unreadable audio sources and the mixer's track entries,
     * so callers can read them with getErrors after a run.
     */
    private ErrorCollector errors = new ErrorCollector();

    protected AudioConfig audioConfig = new AudioConfig();


    VideoTranscoder(Context context, VideoProject project) {
        // Keeps the application context rather than the caller's context, so the transcoder does
        // not hold on to a shorter-lived one.
        this.appContext = context.getApplicationContext();
        this.project = project;
        layoutHelper = VideoLayout.getInstance();
        try {
            // A refresh failure is reported and logged but not thrown, so construction goes on
            // with the project's in-memory values.
            this.project.refresh();
        } catch (SQLException e) {
            ErrorReporter.getInstance().report(e, VideoTranscoder.class.getSimpleName());
            Logger.log(e);
        }
    }

    /**
     * Chooses the implementation by platform level: API 21 and later get LollipopTranscoder,
     * earlier levels get LegacyTranscoder.
     */
    public static VideoTranscoder create(Context context, VideoProject project) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new LollipopTranscoder(context, project);
        } else {
            return new LegacyTranscoder(context, project);
        }
    }

    protected static void fail(String message) {
        throw new RuntimeException(message);
    }

    /**
     * Output size comes from the width and height set beforehand and the orientation. Portrait is
     * passed only when this instance and the layout helper both allow it.
     */
    private Point getOutputSize() {
        return LayoutCalculator.calculate(width, height, orientation, portraitAllowed && layoutHelper.isPortraitAllowed());
    }

    /**
     * Builds the mixer's input: the soundtrack items when includeSoundtrack is set, then one entry
     * per clip that has an audio track, placed on a timeline in milliseconds. pos starts at minus
     * the intro duration, so with a 2000 ms intro and clips of 5000 and 3000 ms the first clip
     * starts at -2000 and the second at 3000.
     */
    private List<AudioData> collectAudioData() throws Exception {
        List<AudioData> audioList;

        if (includeSoundtrack) {
            // Collections.list over an enumeration makes a new ArrayList, so the clip entries
            // added below do not change the project's own sound list.
            audioList = Collections.list(Collections.enumeration(project.getSoundList()));
        } else {
            audioList = new ArrayList<>();
        }

        int pos = -transition.getIntroDuration();

        Logger.debug("start extract audio");
        for (VideoClip clip : clips) {
            MediaExtractor extractor = new MediaExtractor();

            try {
                extractor.setDataSource(clip.getFile());
                int audioTrackIndex = MediaFileUtils.findAudioTrack(extractor);

                if (audioTrackIndex >= 0) {
                    AudioData audioData = new AudioData();
                    audioData.setVolume(clip.getVolume());
                    audioData.setFile(clip.getFile());
                    audioData.setStartTime(pos);
                    audioData.setType(4);
                    audioData.setDuration(clip.getDuration());
                    audioList.add(audioData);
                }
                // pos advances for every clip that opens, with or without audio, so silent clips
                // still take up time on the mix timeline.
                pos += clip.getDuration();
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e, VideoTranscoder.class.getSimpleName());
                ErrorCollector.Entry entry = new ErrorCollector.Entry();
                ErrorCollector.ErrorType errorType = ErrorCollector.ErrorType.SourceError;
                entry.setMessageWithTime(clip.getFile(), clip.getSecondsBefore());
                errors.addEntry(entry);
            } finally {
                extractor.release();
            }
        }

        return audioList;
    }

    private void prependTransition() {
        if (transition.hasIntro()) {
            // The intro clip is inserted into this instance's clip list, which loadClips copied,
            // and the project duration is shifted by the same intro length.
            clips.add(0, VideoSettings.createIntroClip(project, transition));
            project.shiftProjectDuration(transition.getIntroDuration());
        }
    }

    /**
     * stop can throw when the muxer was never started or has no samples; that is reported only
     * when the run was not cancelled. muxer is always cleared, so a second call does nothing.
     */
    private void releaseMuxer() {
        if (muxer != null) {
            try {
                muxer.stop();
                muxer.release();
            } catch (Exception e) {
                if (!cancelled) {
                    ErrorReporter.getInstance().report(e, VideoTranscoder.class.getSimpleName());
                    Logger.log(e);
                }
            } finally {
                muxer = null;
            }
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * The transcode loops check this flag between steps, so a cancel takes effect at the next
     * check. A successful runTranscode then deletes the output file.
     */
    public void setCancelled(boolean cancelled) {
        Logger.info("cancel task %s", cancelled);
        this.cancelled = cancelled;
    }

    public void setCloneAudioEnabled(boolean cloneAudioEnabled) {
        this.cloneAudioEnabled = cloneAudioEnabled;
    }

    public void setIncludeSoundtrack(boolean includeSoundtrack) {
        this.includeSoundtrack = includeSoundtrack;
    }

    public void setFitToScreen(boolean fitToScreen) {
        this.fitToScreen = fitToScreen;
    }

    /**
     * Throws once the counter reaches 100. Callers check before incrementing, so counts 0 to 99
     * pass and the 101st consecutive failed poll aborts.
     */
    private static void checkRetryLimit(int tries) throws Exception {
        if (tries >= 100) {
            throw new Exception("many tries for encoding");
        }
    }

    public void setRenderer(BaseGlFilter renderer) {
        this.renderer = renderer;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setFillLevel(int fillLevel) {
        this.fillLevel = fillLevel;
    }

    public void setScaleType(FilterType scaleType) {
        this.scaleType = scaleType;
    }

    public void setSmoothScaling(boolean smoothScaling) {
        this.smoothScaling = smoothScaling;
    }

    public boolean isIncludeSoundtrack() {
        return includeSoundtrack;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setZoomFactor(float zoomFactor) {
        this.zoomFactor = zoomFactor;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * globalTime is in milliseconds. progress = (globalTime − max(startTime, 0)) × progressWeight
     * / (end − startTime), where end is endTime if set, else outputDuration. With startTime 0,
     * outputDuration 10000, weight 90 and globalTime 5000 the result is 45. It is sent only when
     * it rises at least one point above lastPercent, and lastPercent only moves when a listener is
     * set.
     */
    protected void reportVideoProgress(long globalTime) {
        long timeFrom = startTime > 0 ? startTime : 0;
        int progress = (int) ((globalTime - timeFrom) * progressWeight / ((endTime > 0 ? endTime : outputDuration) - startTime));
        if (progress >= lastPercent + 1) {
            if (progressListener != null) {
                progressListener.onProgress(progress);
                lastPercent = progress;
            }
            if (verbose) Logger.debug("Percents: " + progress + " globalTime: " + globalTime);
        }
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    private void configureAudioFormat(AudioMixer.MixerFormat probeFormat) {
        audioFormat = createAudioFormat(probeFormat);
    }

    public void setOrientation(VideoLayout.Orientation orientation) {
        this.orientation = orientation;
    }

    private void configureVideoFormat(int width, int height) {
        videoFormat = createVideoFormat(width, height);
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * Width and height are swapped for 90 and 270 degrees, so 1920×1080 at 90 becomes width 1080
     * and height 1920. Any other value, including 180, keeps them as given.
     */
    public void setSizeWithRotation(int width, int height, int rotation) {
        if (rotation == 90 || rotation == 270) {
            setWidth(height);
            setHeight(width);
        } else {
            setWidth(width);
            setHeight(height);
        }
    }

    private void loadClips(VideoProject project) {
        // A new list is used, so the intro clip that prependTransition inserts does not go into
        // the project's own clip list.
        clips = new ArrayList<>();
        clips.addAll(project.getClipList());
    }

    public void setTransition(VideoSettings transition) {
        this.transition = transition;
    }

    /**
     * Runs in transcodeProject's finally. It reloads every clip from storage, which undoes the
     * durations, start times and offsets changed during the run, then recomputes the project
     * duration, subtitle starts and sound tracks.
     */
    private void restoreProject(VideoProject project, AudioTrackEditor trackEditor) throws SQLException {
        refreshClips(project.getClipList());
        project.recountVideoDuration();
        project.shiftProjectDuration(transition.getIntroDuration());
        SubtitleEditor.clampSubtitleStartTimes(project.getSubtitleList(), project);
        trackEditor.reload();
    }

    public void setSpeedAdjuster(SpeedAdjuster speedAdjuster) {
        this.speedAdjuster = speedAdjuster;
    }

    /**
     * @param from time to start transcode (ms)
     * @param to   time to end transcode (ms)
     */
    public void setTrimRange(long from, long to) {
        startTime = from;
        endTime = to;
    }

    public void setAudioConfig(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
        // A disabled config turns audio cloning off, so neither copyAudio nor mixAudio can be true
        // afterwards. A null config leaves cloning as it was.
        if (audioConfig != null && !audioConfig.isEnabled()) {
            setCloneAudioEnabled(false);
        }
    }

    private void refreshClips(Collection<VideoClip> clips) throws SQLException {
        for (VideoClip clip : clips) {
            clip.refresh();
        }
    }

    public ErrorCollector getErrors() {
        return errors;
    }

    /**
     * Runs after the video loop when mixAudio is set. It feeds mixed PCM into the AAC encoder and
     * writes the encoded buffers to the audio track until output end-of-stream or cancellation.
     * The codec is stopped and released in finally, so it cannot be reused after this call.
     */
    private void encodeMixedAudio(MediaCodec audioCodec, List<AudioData> audioData) throws Exception {
        Logger.info("new mix audio track; audio data size: %d", audioData.size());

        // Timestamps restart from zero; only increasing times after this are written.
        lastTimestampUs = 0;

        ByteBuffer[] inputBuffers = audioCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = audioCodec.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        AudioMixer mixer = new AudioMixer(appContext, audioData);
        mixer.setSkipVolume(!includeSoundtrack);
        mixer.sortTracks();

        try {
            // The trim end becomes the mixer's end only when the clip loop passed it; otherwise
            // the mix runs to the full clip duration.
            if (endTime != 0 && processedDuration >= endTime) {
                mixer.setEndTime(endTime);
            } else {
                mixer.setEndTime(clipTotalDuration);
            }

            if (startTime > 0) {
                mixer.seekTo(startTime);
            }

            // 48000 Hz matches the sample rate that createAudioFormat gives the encoder.
            mixer.setSampleRate(48000);
            // Tracks are prepared for the encoder's channel count, and any entries the mixer
            // returns are added to errors.
            errors.addEntries(mixer.prepareTracks(audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)));
            int retries = 0;

            while (!cancelled) {
                // Once the mixer reports its end, no more input is queued and each loop pass only
                // drains encoder output.
                boolean inputEos = mixer.isAtEnd();
                if (!inputEos) {
                    int inputBufferId = audioCodec.dequeueInputBuffer(10000L);
                    // When no input buffer is free within 10 ms, the output is drained before
                    // trying again.
                    if (inputBufferId != -1) {
                        ByteBuffer inputBuffer;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            inputBuffer = audioCodec.getInputBuffer(inputBufferId);
                        } else {
                            inputBuffer = inputBuffers[inputBufferId];
                        }

                        // The buffer is rewound before the mixed bytes are put into it.
                        inputBuffer.position(0);
                        // One chunk is read, plus up to five more while the mixer's buffer is not
                        // full, so at most six chunks go into one input buffer.
                        mixer.readNextChunk();

                        // read up to 5 more chunks until the buffer is full
                        if (!mixer.isBufferFull()) {
                            for (int i = 0; i < 5; i++) {
                                mixer.readNextChunk();
                                if (mixer.isBufferFull()) {
                                    break;
                                }
                            }
                        }


                        // Mixed samples are produced in the input buffer's byte order, so the PCM
                        // bytes match what the codec buffer expects.
                        byte[] audioBytes = mixer.readMixed(inputBuffer.order());

                        int size;

                        // At most the buffer's limit is queued: 12000 mixed bytes into a buffer
                        // with limit 8192 queues 8192 bytes.
                        if (audioBytes.length > inputBuffer.limit()) {
                            size = inputBuffer.limit();
                        } else {
                            size = audioBytes.length;
                        }

                        // If the reads above reached the mixer's end, this pass queues an empty
                        // end-of-stream buffer instead of data.
                        if (!mixer.isAtEnd()) {
                            inputBuffer.put(audioBytes, 0, size);
                            // The input timestamp is 0; output timestamps are set below from the
                            // mixer's clock.
                            audioCodec.queueInputBuffer(inputBufferId, 0, size, 0, 0);
                        } else {
                            audioCodec.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            Logger.info("Audio input EOS is detected");
                        }
                    } else {
                        Logger.debug("audio encoder input busy");
                    }
                }

                // Encode to AAC
                int encoderStatus = audioCodec.dequeueOutputBuffer(bufferInfo, 10000L);
                // retries counts consecutive empty output polls of up to 10 ms each; it is reset
                // after every written buffer, and more than 100 in a row aborts the mix.
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    retries++;
                    Logger.debug("try again");
                    if (verbose || retries % 10 == 0) {
                        Logger.debug("try again");
                    }
                    if (retries > 100) {
                        throw new Exception("try count exceed limit");
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The encoder's reported output format replaces the requested one.
                    audioFormat = audioCodec.getOutputFormat();
                    Logger.debug("prepared audio format " + audioFormat);
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Below API 21 buffer arrays are fetched by index, so both arrays are
                    // refreshed when the codec changes them.
                    outputBuffers = audioCodec.getOutputBuffers();
                    inputBuffers = audioCodec.getInputBuffers();
                } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Logger.info("Saw audio output EOS");
                    audioCodec.releaseOutputBuffer(encoderStatus, false);
                    break;
                } else {
                    ByteBuffer outputBuffer;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        outputBuffer = audioCodec.getOutputBuffer(encoderStatus);
                    } else {
                        outputBuffer = outputBuffers[encoderStatus];
                    }

                    // Set the index of both buffers to match what is indicated
                    // by BufferInfo
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                    // Set presentation time (considering start trim)
                    long presentationTime = mixer.getCurrentTime() - startTime * 1000L;
                    bufferInfo.presentationTimeUs = presentationTime;

                    // A time earlier than the last one is raised to it. The write test below needs
                    // a time above lastTimestampUs, so such a buffer and any buffer before the
                    // trim start (negative time) are released without being written.
                    if (lastTimestampUs > presentationTime) {
                        Logger.info("The next error is ignored: timestampUs < lastTimestampUs for Audio track: "
                                + presentationTime + " < " + lastTimestampUs);
                        bufferInfo.presentationTimeUs = lastTimestampUs;
                        presentationTime = lastTimestampUs;
                    }
                    if (bufferInfo.presentationTimeUs >= 0 && bufferInfo.presentationTimeUs > lastTimestampUs) {
                        muxer.writeSampleData(audioTrackIndex, outputBuffer, bufferInfo);
                    }

                    lastTimestampUs = presentationTime;

                    audioCodec.releaseOutputBuffer(encoderStatus, false);

                    // Audio progress fills the range above progressWeight.
                    reportAudioProgress(lastTimestampUs);

                    retries = 0;
                }
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, VideoTranscoder.class.getSimpleName());
            Logger.log(e);
            // The exception is reported and rethrown, so runTranscode's failure cleanup still
            // runs.
            throw e;
        } finally {
            mixer.release();
            // stop may throw IllegalStateException from a failed codec; that is reported, and
            // release still runs afterwards.
            if (audioCodec != null) {
                try {
                    audioCodec.stop();
                } catch (IllegalStateException e) {
                    ErrorReporter.getInstance().report(e, VideoTranscoder.class.getSimpleName());
                    Logger.log(e);
                }

                audioCodec.release();
            }
        }
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public void setPortraitAllowed(boolean portraitAllowed) {
        this.portraitAllowed = portraitAllowed;
    }

    /**
     * Order matters: clips are copied first so the intro goes into the copy, durations and project
     * timing are prepared next, then the run. The copy and mix flags cannot both be true, since
     * one needs canCloneAudiotrack and the other its negation, and both are false without cloning
     * or without a needed audio track. restoreProject runs even when the transcode throws.
     */
    public void transcodeProject(VideoProject project) throws Exception {
        projectMode = true;
        this.project = project;
        orientation = project.getOrientation();
        setPortraitAllowed(true);
        loadClips(project);

        TransitionUtil.prepare(project);
        AudioTrackEditor soundTrackEditor = new AudioTrackEditor();
        soundTrackEditor.setProject(project);
        prependTransition();

        prepareProject(project, soundTrackEditor);

        // A portrait project is rendered with rotation 90 unless the output is square.
        int rotation = (project.isInPortrait() && width != height) ? 90 : 0;

        needAudioTrack = project.isNeedAudioTrack();
        boolean copyAudio = project.canCloneAudiotrack(clips, includeSoundtrack)
                && cloneAudioEnabled && needAudioTrack;
        boolean mixAudio = cloneAudioEnabled && !project.canCloneAudiotrack(clips, includeSoundtrack)
                && needAudioTrack;

        try {
            runTranscode(rotation, copyAudio, mixAudio, false);
        } finally {
            restoreProject(project, soundTrackEditor);
        }
    }

    public void transcodeClip(VideoClip clip) throws Exception {
        // Uses the clip's own video width and height as the output size.
        transcodeClipSized(clip, clip.getVideoWidth(), clip.getVideoHeight());
    }

    /**
     * Transcodes one clip at the given size. Source rotation 90 or 270 becomes output rotation 90,
     * and any other value becomes 0. Zoom is computed from the requested size before
     * setSizeWithRotation swaps it, and a square size forces SQUARE orientation.
     */
    public void transcodeClipSized(VideoClip clip, int width, int height) throws Exception {
        clips = new ArrayList<>(1);
        clips.add(clip);
        measureClipDurations(clips);
        int rotation = MediaFileUtils.getRotation(clip.getFile());
        rotation = (rotation == 90 || rotation == 270) ? 90 : 0;
        setZoomFactor(layoutHelper.calculateZoom(width, height));
        setSizeWithRotation(width, height, rotation);
        if (width == height) {
            orientation = VideoLayout.Orientation.SQUARE;
        }

        needAudioTrack = MediaFileUtils.hasAudioTrack(clip);

        // A separate one-element list is used only for the audio cloning checks.
        List<VideoClip> clips = new ArrayList<>();
        clips.add(clip);

        boolean copyAudio = cloneAudioEnabled && needAudioTrack
                && MediaFileUtils.canCloneAudioTrack(clips, includeSoundtrack);

        boolean mixAudio = cloneAudioEnabled && !MediaFileUtils.canCloneAudioTrack(clips, includeSoundtrack)
                && needAudioTrack;

        // Zoom and offsets are reset to neutral for rendering; clip.refresh in finally reloads the
        // stored values even when the transcode throws.
        clip.setZoomFactor(1);
        clip.setOffsetX(0);
        clip.setOffsetY(0);
        try {
            runTranscode(rotation, copyAudio, mixAudio, false);
        } finally {
            clip.refresh();
        }
    }

    /**
     * Output rotation follows the configured orientation, not clip metadata: PORTRAIT gives 90,
     * every other orientation gives 0. computeRotation is passed on to decodeVideoClip.
     */
    public void transcodeClips(List<VideoClip> clips, boolean computeRotation) throws Exception {
        this.clips = clips;
        measureClipDurations(this.clips);
        int rotation = orientation == VideoLayout.Orientation.PORTRAIT ? 90 : 0;

        needAudioTrack = MediaFileUtils.hasAudioTrack(this.clips);
        boolean copyAudio = MediaFileUtils.canCloneAudioTrack(this.clips, includeSoundtrack)
                && cloneAudioEnabled && needAudioTrack;

        boolean mixAudio = cloneAudioEnabled && !MediaFileUtils.canCloneAudioTrack(this.clips, includeSoundtrack)
                && needAudioTrack;

        runTranscode(rotation, copyAudio, mixAudio, computeRotation);
    }

    public void transcodeClipList(List<VideoClip> clips) throws Exception {
        transcodeClips(clips, false);
    }

    /**
     * presentationTime is in microseconds and is divided to milliseconds. progress =
     * progressWeight + ms × (100 − progressWeight) / outputDuration, so weight 90, outputDuration
     * 10000 and 5,000,000 µs give 90 + 5000 × 10 / 10000 = 95.
     */
    protected void reportAudioProgress(long presentationTime) {
        int progress = progressWeight + (int) (presentationTime / 1000 * (100 - progressWeight) / outputDuration);

        if (progress >= lastPercent + 1) {
            if (progressListener != null) {
                progressListener.onProgress(progress);
                lastPercent = progress;
            }
        }
    }

    private void prepareProject(VideoProject project, AudioTrackEditor trackEditor) {
        // Durations are measured on the project's clip list, which also sets clipTotalDuration
        // before runTranscode uses it.
        measureClipDurations(project.getClipList());

        project.recountVideoDuration();
        project.shiftProjectDuration(transition.getIntroDuration());
        SubtitleEditor.clampSubtitleStartTimes(project.getSubtitleList(), project);

        trackEditor.reload();
    }

    /**
     * The first clip keeps its stored start time, and each later clip starts where the one before
     * it ended. A first start of 0 with durations 4000 and 6000 ms gives starts 0 and 4000 and a
     * total of 10000 plus the intro duration. The intro length comes from
     * VideoSettings.getInstance(), not from this instance's transition.
     */
    private void measureClipDurations(Collection<VideoClip> clips) {
        boolean first = false;
        int position = 0;

        for (VideoClip clip : clips) {
            if (!first) {
                position = clip.getSecondsBefore();
                first = true;
            }
            try {
                // The length is read again from the file, in ms like every clip duration
                // (getDuration gives -1 when the file can't be read).
                clip.setDuration((int) MediaFileUtils.getDuration(clip.getFile()));
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e, VideoTranscoder.class.getSimpleName());
                Logger.log(e);
            }

            clip.setSecondsBefore(position);
            position += clip.getDuration();
        }

        position += VideoSettings.getInstance().getIntroDuration();
        clipTotalDuration = position;
    }

    private void extractAudioSegment(VideoClip clip, long currentTime) throws IOException {
        MediaExtractor audioExtractor = new MediaExtractor();
        try {
            audioExtractor.setDataSource(clip.getFile());
            // Copies the clip's compressed audio straight into the muxer, offset by currentTime
            // and shifted back by the trim start, both in microseconds. The returned time becomes
            // the new lastTimestampUs.
            lastTimestampUs = MediaFileUtils.copyAudioSegment(audioExtractor, speedAdjuster, muxer, audioTrackIndex, currentTime, startTime * 1000, lastTimestampUs, segmentLength);
        } finally {
            audioExtractor.release();
        }
    }

    private void encodeAudio(MediaCodec audioCodec, List<AudioData> audioList)  throws Exception {
        encodeMixedAudio(audioCodec, audioList);

        Logger.debug("finish extract audio");
    }

    /**
     * Handles one clip: opens its extractor, seeks into a trim start, works out rotations, flip,
     * scale, zoom and offsets for the renderer, then lets the subclass configure and decode the
     * clip. After the video it writes this clip's audio when needed, reports progress and adds the
     * clip to processedDuration. releaseVideoResources and the extractor release run for every
     * clip, even on failure.
     */
    private void decodeVideoClip(MediaCodec encoder, VideoDecoder oes, OutputPipeline outputPipeline,
                                 int width, int height, int rotation, VideoClip clip, boolean last, boolean copyAudio, boolean computeRotation) throws Exception {

        final long start = System.currentTimeMillis();
        MediaExtractor videoExtractor = null;

        try {
            videoExtractor = MediaFileUtils.createExtractor(clip);
            int videoInputTrack = MediaFileUtils.findVideoTrack(videoExtractor);
            int audioInputTrack = MediaFileUtils.findAudioTrack(videoExtractor);

            // A clip without a video track throws, and runTranscode's failure path then ends the
            // whole job.
            if (videoInputTrack < 0) {
                throw new RuntimeException("No video track found in " + clip.getFile());
            }

            MediaFormat inputFormat = videoExtractor.getTrackFormat(videoInputTrack);
            String mime = inputFormat.getString(MediaFormat.KEY_MIME);

            // The clip duration in milliseconds is the fallback; the container's KEY_DURATION,
            // already in microseconds, wins when present.
            long duration = clip.getDuration() * 1000L;
            Logger.debug("clip duration " + duration);
            if (inputFormat.containsKey(MediaFormat.KEY_DURATION)) {
                duration = inputFormat.getLong(MediaFormat.KEY_DURATION);
                Logger.debug("get duration from videoFormat " + duration);
            }

            Logger.debug("mime type: \"" + mime + "\"");
            Logger.debug("track IDs: video " + videoInputTrack + " audio " + audioInputTrack);
            videoExtractor.selectTrack(videoInputTrack);

            if (copyAudio && audioInputTrack >= 0) {
                // When cloning audio, the clip's own audio track format replaces audioFormat.
                audioFormat = videoExtractor.getTrackFormat(audioInputTrack);
            }

            // A trim start inside this clip becomes a seek to the preceding sync frame: startTime
            // 7000 with processedDuration 5000 seeks to 2,000,000 µs.
            if (startTime - processedDuration > 0) {
                videoExtractor.seekTo((startTime - processedDuration) * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }

            // Frame dimensions are swapped for a 90-degree output.
            int frameWidth = rotation == 90 ? height : width;
            int frameHeight = rotation == 90 ? width : height;

            int videoWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
            int videoHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
            int sourceRotation = MediaFileUtils.getRotation(clip.getFile());
            int screenWidth = width;
            int screenHeight = height;
            // topRotation goes to the main transform, overlayRotation to the overlay and
            // layerRotation to the foreground layer's transform.
            float topRotation = 0;
            float overlayRotation = 0;
            float layerRotation = 0;

            // whether the overlay takes the clip rotation when it has none of its own
            boolean needRotation = true;

            if (computeRotation && Build.VERSION.SDK_INT < 21) {
                // Below API 21 with computeRotation, the clip stores source plus output rotation
                // mod 360, so 270 + 90 gives 0.
                clip.setRotateAngle((sourceRotation + rotation) % 360);
            }

            Logger.debug("clip rotation " + sourceRotation + "; screen orientation " + rotation + "; duration " + duration);

            if (computeRotation) {
                topRotation = computeRotation(sourceRotation, rotation);
                layerRotation = topRotation;
            } else if (rotation == 90) {
                if (sourceRotation == 0 || sourceRotation == 180) {
                    Logger.debug("rotate clip to 90");
                    topRotation = 90;
                    if (sourceRotation != 0 && Build.VERSION.SDK_INT < 21) {
                        topRotation = -topRotation;
                    }
                    overlayRotation = 90;
                    layerRotation = 90;
                    //swap screen width and height
                    screenWidth = height;
                    screenHeight = width;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (sourceRotation == 90 || sourceRotation == 270)) {
                        Logger.debug("rotate clip to 90");
                        topRotation = 90;
                    }

                    if (sourceRotation == 90) {
                        Logger.debug("rotate foreground layer");
                        layerRotation = 90;
                        overlayRotation = 90;
                    }
                }
            } else if (rotation == 0) {
                needRotation = false;
                if (sourceRotation == 180) {
                    Logger.debug("rotate clip to 180");
                    if (Build.VERSION.SDK_INT < 21) {
                        topRotation = 180;
                    }
                } else if (sourceRotation == 270) {
                    Logger.debug("rotate clip to 90");
                    if (Build.VERSION.SDK_INT < 21) {
                        topRotation = 90;
                    }
                } else if (sourceRotation == 90) {
                    Logger.debug("rotate clip to -90");
                    if (Build.VERSION.SDK_INT < 21) {
                        topRotation = -90;
                    }
                }

                if (sourceRotation == 90 || sourceRotation == 270) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Logger.debug("do not rotate clip");
                        //swap screen width and height
                        screenWidth = height;
                        screenHeight = width;
                    } else {
                        Logger.debug("rotate clip to -90");
                        //swap video width and height
                        int temp = videoHeight;
                        videoHeight = videoWidth;
                        videoWidth = temp;
                    }
                }
            }

            // The overlay takes the main rotation when it has no positive angle of its own;
            // needRotation is false only on the landscape branch.
            if (needRotation && overlayRotation <= 0) {
                overlayRotation = topRotation;
            }

            Logger.debug("video size " + videoWidth + "x" + videoHeight + "; screen size " + screenWidth
                    + "x" + screenHeight + " calculatedRotation=" + topRotation);

            int[] flipping = getFlipScale(clip, rotation);

            outputPipeline.getRenderer().getTransform().setFlip(flipping[0], flipping[1]);
            outputPipeline.getRenderer().getTransform().setRotation(topRotation);
            outputPipeline.getRenderer().getOverlay().setRotation(overlayRotation);
            outputPipeline.getRenderer().getLayer().getTransform().setRotation(layerRotation);

            if (audioConfig.getOutput() != null) {
                audioConfig.getOutput().setRotationHint((int) topRotation);
            }

            if (!computeRotation && projectMode) {
                // A ±90 main rotation is offset by the clip's stored angle, other angles by its
                // negated sum: top 90 and angle 90 give 0, top 0 and angle 180 give −180.
                float renderRotate = Math.abs(topRotation) == 90
                        ? topRotation - clip.getRotateAngle()
                        : (topRotation + clip.getRotateAngle()) * -1;

                outputPipeline.getRenderer().setRotationOffset(renderRotate);
            }

            outputPipeline.getRenderer().setZoom(clip.getZoomFactor());

            float[] scale;

            // computeRotation with a source taller than wide scales from the source's limits in
            // output orientation; project clips stored at 90 or 270 use swapped video dimensions;
            // the rest use the video size as it is. In the first and last cases a source rotation
            // of 270 is passed as 90.
            if (computeRotation && videoWidth < videoHeight) {
                int rotationLimit = rotation == 90 ? videoWidth : videoHeight;
                int auxRotationLimit = rotation == 90 ? videoHeight : videoWidth;

                int clipRotation = sourceRotation == 270 ? 90 : sourceRotation;

                scale = MediaFileUtils.computeScale(rotationLimit, auxRotationLimit, frameWidth, frameHeight, rotation, clipRotation);
            } else if (projectMode && (clip.getRotateAngle() == 90 || clip.getRotateAngle() == 270)) {
                scale = MediaFileUtils.computeScale(videoHeight, videoWidth, screenWidth, screenHeight, rotation, sourceRotation);
            } else {
                int sRotation = sourceRotation == 270 ? 90 : sourceRotation;
                scale = MediaFileUtils.computeScale(videoWidth, videoHeight, screenWidth, screenHeight, rotation, sRotation);
            }

            outputPipeline.getRenderer().setScale(scale[0], scale[1]);
            Logger.debug("scale " + scale[0] + ";" + scale[1]);

            // adjustOffsetForRotation writes swapped offsets onto the clip for rendering, so the
            // stored ones are kept here and written back after the clip is transcoded.
            float savedZoomX = clip.getOffsetX();
            float savedZoomY = clip.getOffsetY();

            if (projectMode) {
                adjustOffsetForRotation(clip, topRotation, rotation);
            }

            Logger.info("decoder format: %s", inputFormat.toString());

            // The subclass configures the decoder for the pipeline's input surface before
            // decoding, and the clip's output time offset goes in as microseconds.
            configureSurface(mime, inputFormat, outputPipeline.getInputSurface());

            transcodeVideoClip(mime, inputFormat, outputPipeline, videoExtractor, clip, oes, processedDuration * 1000, last);

            if (segmentLength > 0) {
                // Speed-adjusted audio is encoded again when a speed adjuster is enabled and
                // cloning is on; otherwise compressed audio is copied only when copyAudio is set.
                if (speedAdjuster != null && speedAdjuster.isEnabled() && cloneAudioEnabled && needAudioTrack) {
                    transcodeAudioTrack(clip.getFile(), processedDuration * 1000, progressWeight);
                } else if (copyAudio) {
                    extractAudioSegment(clip, processedDuration * 1000);
                }

                // Keeps segmentLength and lastTimestampUs equal at the larger of the two, so the
                // next clip's audio starts after both.
                if (segmentLength < lastTimestampUs) {
                    segmentLength = lastTimestampUs;
                } else {
                    lastTimestampUs = segmentLength;
                }
            }

            clip.setOffsetX(savedZoomX);
            clip.setOffsetY(savedZoomY);

            // Progress is reported at this clip's start time in milliseconds.
            reportVideoProgress((long) clip.getSecondsBefore());
            Logger.debug("percent clip %d", lastPercent);
            Logger.debug("duration %d", processedDuration);
            // The clip's microsecond duration is added as milliseconds.
            processedDuration += (duration / 1000);

            Logger.debug("new duration %d", processedDuration);

            Logger.debug("extract clip took " + (System.currentTimeMillis() - start) + "ms of " + duration + "ms");
        } finally {
            releaseVideoResources();

            if (videoExtractor != null) {
                videoExtractor.release();
            }
        }
    }

    /**
     * Configures and starts an AAC encoder from the probed channel count and bitrate, then polls
     * for its output format for up to 31 polls of 100 ms. If none arrives, the encoder is released
     * and IllegalStateException is thrown. On success audioFormat holds the format the encoder
     * reports.
     */
    private MediaCodec createAudioEncoder(AudioMixer.MixerFormat probeFormat) throws IOException, IllegalStateException {
        configureAudioFormat(probeFormat);
        MediaCodec encoder = MediaCodec.createEncoderByType(audioMime);
        encoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int tryCount = 0;

        while (encoder.dequeueOutputBuffer(bufferInfo, 100000L) != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (tryCount >= 30) {
                encoder.release();
                throw new IllegalStateException("Cannot create audio format");
            }
            tryCount++;
        }

        audioFormat = encoder.getOutputFormat();
        Logger.debug("audio format " + audioFormat);

        return encoder;
    }

    private MediaFormat createVideoFormat(int width, int height) {
        return MediaFileUtils.buildVideoFormat(width, height, videoBitrate, frameRate, keyFrameInterval);
    }

    /**
     * Only flipped clips in project mode are mirrored. Clips stored at 90 or 270 give (1, −1),
     * other angles give (−1, 1), and a 90-degree output negates both, so angle 0 with output 90
     * gives (1, −1). All other clips give (1, 1).
     */
    private int[] getFlipScale(VideoClip clip, int rotation) {
        if (projectMode && clip.isFlipped()) {
            int sx = clip.getRotateAngle() == 90 || clip.getRotateAngle() == 270 ? 1 : -1;
            int sy = clip.getRotateAngle() == 90 || clip.getRotateAngle() == 270 ? -1 : 1;

            if (rotation == 90) {
                sx *= -1;
                sy *= -1;
            }

            return new int[]{sx, sy};
        }
        return new int[]{1, 1};
    }

    /**
     * On API 21 and later, output 90 gives 90 for source angles 0, 90, 180 and 270, and output 0
     * gives 0. Below 21, output 90 maps 0→90, 90→0, 180→−90, 270→180, and output 0 maps 90→−90,
     * 180→180, 270→90. Any other combination gives 0.
     */
    private int computeRotation(int sourceRotation, int rotation) {
        if (rotation == 90) {
            if (sourceRotation == 0) {
                return 90;
            } else if (sourceRotation == 90) {
                if (Build.VERSION.SDK_INT >= 21) {
                    return 90;
                }
            } else if (sourceRotation == 180) {
                if (Build.VERSION.SDK_INT < 21) {
                    return  -90;
                } else {
                    return 90;
                }
            } else if (sourceRotation == 270) {
                if (Build.VERSION.SDK_INT < 21) {
                    return 180;
                } else {
                    return 90;
                }
            }
        } else if (rotation == 0) {
            if (sourceRotation == 90) {
                if (Build.VERSION.SDK_INT < 21) {
                    return -90;
                }
            } else if (sourceRotation == 180) {
                if (Build.VERSION.SDK_INT < 21) {
                    return  180;
                }
            } else if (sourceRotation == 270) {
                if (Build.VERSION.SDK_INT < 21) {
                    return  90;
                }
            }
        }
        return 0;
    }

    private void adjustOffsetForRotation(VideoClip clip, float topRotation, int rotation) {
        float offsetX = clip.getOffsetX();
        float offsetY = clip.getOffsetY();

        // Since && binds tighter than ||, the swap happens when topRotation is 90, or for a
        // 90-degree output below API 21. It turns (x, y) into (−y, x), so (0.2, −0.1) becomes
        // (0.1, 0.2).
        if (topRotation == 90 || rotation == 90 && Build.VERSION.SDK_INT < 21) {
            offsetX = -clip.getOffsetY();
            offsetY = clip.getOffsetX();
        }

        clip.setOffsetX(offsetX);
        clip.setOffsetY(offsetY);
    }

    private MediaFormat createAudioFormat(AudioMixer.MixerFormat format) {
        // The AAC format at 48000 Hz takes its channel count and bitrate from the mixer probe.
        return MediaFileUtils.buildAudioFormat(audioMime, 48000, aacProfile, format.channelCount, format.bitrate);
    }

    /**
     * Called once per clip, before transcodeVideoClip, with the pipeline's input surface.
     */
    protected abstract void configureSurface(String mime, MediaFormat inputFormat, Surface inputSurface) throws Exception;

    /**
     * Decodes and renders one clip. time is the clip's output offset in microseconds, and last is
     * true only for the final clip in the list.
     */
    protected abstract void transcodeVideoClip(String mime, MediaFormat inputFormat, OutputPipeline outputSurface,
                                               MediaExtractor videoExtractor, VideoClip clip,
                                               VideoDecoder oes, long time, boolean last) throws Exception;
    /**
     * Validates the speed range (0.3 to 3.0), then builds the video format, the subclass codecs,
     * the muxer, the audio list, the mix encoder, the renderer and the pipeline, in that order. It
     * then decodes each clip, encodes mixed audio and reports 100. Any Throwable releases
     * everything and is rethrown; on success the same resources are released, and a cancelled run
     * deletes its output file.
     */
    private void runTranscode(int rotation, boolean copyAudio, boolean mixAudio, boolean computeRotation) throws Exception {

        if (speedAdjuster != null && speedAdjuster.getSpeed() < 0.3) {
            throw new Exception("Speed can not be less than 0.3");
        } else if (speedAdjuster != null && speedAdjuster.getSpeed() > 3) {
            throw new Exception("Speed can not be more than 3.0");
        }

        frameInterval = 1f / (frameRate * 1000);
        frameIntervalUs = frameInterval * 1000000;
        OutputPipeline outputPipeline = null;
        // Per-run counters are reset, so a reused instance starts its timeline at zero.
        processedDuration = 0;
        clipProcessed = false;
        lastTimestampUs = 0;
        final long start = System.currentTimeMillis();

        try {
            Point screenSize = getOutputSize();

            int screenWidth = screenSize.x;
            int screenHeight = screenSize.y;

            Logger.debug("screen size: " + screenWidth + "x" + screenHeight);
            configureVideoFormat(screenWidth, screenHeight);
            Logger.info("encoder format: %s", videoFormat.toString());

            // Runs after videoFormat is set and before the muxer exists.
            prepareCodecs();

            try {
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                ErrorReporter.getInstance().report(e, VideoTranscoder.class.getSimpleName());
                throw new RuntimeException("MediaMuxer creation failed", e);
            }

            if (rotation != 0) {
                Logger.debug("set manually screen orientation: %d", rotation);
                // The orientation hint is set only for a non-zero rotation.
                muxer.setOrientationHint(rotation);
            }

            Logger.debug("output file prepared: %s", outputPath);
            // The audio list is built whether or not it is mixed, so unreadable sources are
            // recorded in errors either way.
            List<AudioData> audioList = collectAudioData();

            if (mixAudio) {
                audioCodec = createAudioEncoder(AudioMixer.probeFormat(appContext, audioList));
                progressWeight = 90;
            }

            // Speed-adjusted audio gets half the progress range and overrides the 90 set for
            // mixing.
            boolean iterate = cloneAudioEnabled && speedAdjuster != null && speedAdjuster.isEnabled();

            if (iterate) {
                progressWeight = 50;
            }

            Logger.debug("audio info : clone audio track: %s", copyAudio);

            if (renderer == null) {
                // A renderer is created only when none was set, and it is kept on the instance for
                // later runs.
                renderer = FilterFactory.create(scaleType, SamplerType.SAMPLER_EXTERNAL_OES, project);
            }

            float fillScale = layoutHelper.getFillScale(fillLevel);


            // For a 90-degree output the pipeline surface is swapped, so a 1920×1080 screen size
            // gives a 1080×1920 surface.
            int outWidth = rotation == 90 ? screenHeight : screenWidth;
            int outHeight = rotation == 90 ? screenWidth : screenHeight;

            Logger.debug("Output surface size: " + outWidth + "x" + outHeight);

            outputPipeline = new OutputPipeline(appContext, project, renderer, transition, outWidth, outHeight, rotation, fillScale);
            outputPipeline.getRenderer().setOutputSize(outWidth, outHeight);
            outputPipeline.getRenderer().setSmoothScaling(smoothScaling);
            outputPipeline.getRenderer().setFitToScreen(fitToScreen);

            if (renderer instanceof ZoomRenderer) {
                ((ZoomRenderer) renderer).setZoomFactor(zoomFactor);
            }

            onTranscodeStart();

            // endTime 8000 with 12000 ms of clips gives 8000; endTime 0 or beyond the total gives
            // the total.
            outputDuration = (endTime > 0 && endTime < clipTotalDuration) ? endTime : clipTotalDuration;

            Logger.info("Start Transcode cycle");

            int i = 0;
            int size = clips.size();
            int duration = 0;

            VideoClip clip;
            while (i < size && !cancelled) {
                clip = clips.get(i);

                // Clips ending before the trim start are skipped but still counted. With startTime
                // 7000 and durations 5000 and 4000, the first clip is skipped (processedDuration
                // 5000), and the second ends at 9000, so it is decoded with a 2000 ms seek.
                if (startTime > 0 && !clipProcessed && duration + clip.getDuration() < startTime) {
                    duration += clip.getDuration();
                    processedDuration += clip.getDuration();
                    i++;
                    continue;
                }

                // Clips after the trim end are not decoded, but processedDuration keeps growing.
                if (endTime > 0 && processedDuration > endTime) {
                    processedDuration += clip.getDuration();
                    i++;
                    continue;
                }

                boolean isTransition = clip != null && clip.isTransitionClip();

                // Only a ClipRenderer switches modes: transition mode for the intro at index 0 or
                // a transition clip, normal mode otherwise.
                if ((transition.hasIntro() && i == 0) || isTransition) {
                    if (renderer instanceof ClipRenderer) {
                        renderer.startTransition();
                    }
                } else {
                    if (renderer instanceof ClipRenderer) {
                        renderer.endTransition();
                    }
                }

                decodeVideoClip(videoCodec, videoDecoder, outputPipeline, screenWidth, screenHeight, rotation, clip, i + 1 == size, copyAudio, computeRotation);
                clipProcessed = true;

                if (endReached) {
                    Logger.debug("video duration was reached. break extracting next clip ");
                    break;
                }

                i++;
            }

            Logger.info("Finish Transcode cycle");

            // Mixed audio is encoded only after every clip's video, so its progress follows the
            // video share.
            if (mixAudio) {
                Logger.debug("audio info : extract audio");
                encodeAudio(audioCodec, audioList);
            }

            if (this.progressListener != null) {
                this.progressListener.onProgress(100);
            }

            Logger.info("Finish Transcode");
        } catch (Throwable e) {
            releaseAllResources();

            if (outputPipeline != null) {
                outputPipeline.release();
            }

            if (videoDecoder != null) {
                videoDecoder.release();
            }

            if (videoCodec != null) {
                try {
                    videoCodec.stop();
                } catch (IllegalStateException e1) {
                    ErrorReporter.getInstance().report(e1, VideoTranscoder.class.getSimpleName());
                    Logger.log(e1);
                }

                videoCodec.release();
            }

            releaseMuxer();
            throw e;
        }

        releaseAllResources();

        outputPipeline.release();

        if (videoDecoder != null) {
            videoDecoder.release();
        }

        if (videoCodec != null) {
            try {
                videoCodec.stop();
            } catch (IllegalStateException e) {
                ErrorReporter.getInstance().report(e, VideoTranscoder.class.getSimpleName());
                Logger.log(e);
            }

            videoCodec.release();
        }

        releaseMuxer();

        // A cancelled run leaves a partial file, which is deleted, and the flag is cleared so the
        // instance can run again.
        if (cancelled) {
            File file = new File(outputPath);
            boolean deleted = file.delete();
            Logger.debug("Deleting file: %s", deleted);
            cancelled = false;
        }
        Logger.debug("transcode took %d ms", System.currentTimeMillis() - start);
    }

    /**
     * Decodes the source audio, passes the PCM through a Sonic stream whose speed applies inside
     * the speed range, encodes it in the source MIME, or AAC stereo if no such encoder exists, and
     * writes it to the audio track. time is the clip's offset in microseconds, and output
     * timestamps are derived from the number of PCM bytes fed.
     */
    private void transcodeAudioTrack(final String videoSourceFile, long time, int progressWeight) throws Exception {
        // The offset is raised to the last written audio time, so this pass never goes back in
        // time.
        if (time < lastTimestampUs) {
            Logger.debug("duration to add %d changed to %d", lastTimestampUs, time);
            time = lastTimestampUs;
        }

        MediaExtractor audioExtractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        long audioDurationUs;
        int sampleRate;
        int channelCount;
        int minInputBufferSize;
        try {
            audioExtractor.setDataSource(videoSourceFile);
            int audioInputTrack = MediaFileUtils.findAudioTrack(audioExtractor);
            audioExtractor.selectTrack(audioInputTrack);
            audioFormat = audioExtractor.getTrackFormat(audioInputTrack);
            audioDurationUs = audioFormat.getLong(MediaFormat.KEY_DURATION);
            String mime = audioFormat.getString(MediaFormat.KEY_MIME);
            sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // A missing bitrate defaults to 320000.
            int bitRate = audioFormat.containsKey(MediaFormat.KEY_BIT_RATE) ? audioFormat.getInteger(MediaFormat.KEY_BIT_RATE) : 320000;

            int inputBufferSize;
            // A missing max input size throws, so it becomes 0 and the minimum size below is
            // applied.
            try {
                inputBufferSize = audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e, VideoTranscoder.class.getSimpleName());
                inputBufferSize = 0;
            }

            decoder = MediaCodec.createDecoderByType(mime);
            decoder.configure(audioFormat, null, null, 0);
            decoder.start();

            // Two bytes per sample times 1024 samples per channel: stereo gives 4096 bytes.
            minInputBufferSize = channelCount * 2048;
            MediaFormat outputFormat = new MediaFormat();
            outputFormat.setString(MediaFormat.KEY_MIME, mime);
            outputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
            outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);

            if (inputBufferSize < minInputBufferSize) {
                outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, minInputBufferSize);
            }

            try {
                // Without an encoder for the source MIME, AAC stereo with a 4096-byte minimum is
                // used, and audioFormat becomes this output format; otherwise it stays the source
                // track format.
                encoder = MediaCodec.createEncoderByType(mime);
            } catch (IllegalArgumentException e) {
                ErrorReporter.getInstance().report(e, VideoTranscoder.class.getSimpleName());
                encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
                outputFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
                outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
                minInputBufferSize = 4096;
                if (inputBufferSize < minInputBufferSize) {
                    outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, minInputBufferSize);
                }
                audioFormat = outputFormat;
            }

            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (Exception e) {
            // A setup failure releases whatever was created and rethrows.
            if (encoder != null) {
                encoder.release();
            }
            if (decoder != null) {
                decoder.release();
            }
            audioExtractor.release();
            throw e;
        }

        ByteBuffer[] audioInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] audioOutputBuffers = decoder.getOutputBuffers();
        ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers();
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();

        float speed;
        long speedupTimeStart;
        long speedupTimeEnd;
        long mixDuration;

        // Only a TimeRangeSpeed supplies a speed and range; any other adjuster, or none, runs at
        // speed 1 over the whole duration.
        if (speedAdjuster != null && speedAdjuster instanceof TimeRangeSpeed) {
            speed = speedAdjuster.getSpeed();
            speedupTimeStart = ((TimeRangeSpeed) speedAdjuster).getStartTime();
            speedupTimeEnd = ((TimeRangeSpeed) speedAdjuster).getEndTime();
            mixDuration = speedupTimeEnd - speedupTimeStart;
        } else {
            mixDuration = audioDurationUs;
            speed = 1f;
            speedupTimeStart = 0;
            speedupTimeEnd = 0;
        }

        // Output length = unaffected part + affected part / speed. 10,000,000 µs of audio with a
        // 4,000,000 µs range at speed 2 gives 10,000,000 − 4,000,000 + 2,000,000 = 8,000,000.
        long audioAlteredDuration = (long) (audioDurationUs - mixDuration + mixDuration / speed);

        Logger.debug("set speed for sonic = " + speed + "; channel count = " + channelCount + "; sample rate = " + sampleRate);
        Sonic sonic = new Sonic(sampleRate, channelCount);

        // Four times the minimum size; each read below takes at most minInputBufferSize bytes, and
        // that size only shrinks.
        byte inputAudioBuffer[] = new byte[minInputBufferSize * 4];

        final MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
        final MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();

        byte outputAudioBuffer[] = null;

        boolean decoderInputDone = false;
        int limitTry = 0;
        boolean sonicInputDone = false;
        boolean decoderEncoderDone = false;
        int emptyReads = 0;
        boolean sonicOutputDone = false;
        boolean encodingDone = false;

        //progress
        float mPercent = 0;
        // Holds the extractor's latest sample time, in microseconds as getSampleTime returns, and
        // is reused as the timestamp of the end-of-stream input buffer.
        long instantMs = 0;
        long inBytes = 0;

        try {
            // Each pass runs the inner feed loop until one encoder input buffer is queued, then
            // polls the encoder output once.
            while (!cancelled) {
                boolean encoderFed = false;

                // feed the decoder and the sonic stream until the encoder got one input buffer
                while (!encoderFed && !sonicInputDone) {
                    if (!decoderInputDone) {
                        int inputBufIndex = decoder.dequeueInputBuffer(10000L);
                        if (inputBufIndex >= 0) {
                            ByteBuffer inputBuf;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                inputBuf = decoder.getInputBuffer(inputBufIndex);
                            } else {
                                inputBuf = audioInputBuffers[inputBufIndex];
                            }
                            int chunkSize = audioExtractor.readSampleData(inputBuf, 0);

                            // A negative read means the track ended, so an empty buffer is queued
                            // with the end-of-stream flag.
                            if (chunkSize < 0) {
                                // End of stream -- send empty frame with EOS flag set.
                                decoderInputDone = true;
                                chunkSize = 0;
                            } else {
                                instantMs = audioExtractor.getSampleTime();
                            }
                            decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, instantMs,
                                    decoderInputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            if (!decoderInputDone) {
                                audioExtractor.advance();
                            }
                        } else {
                            Logger.debug("decoder dequeueInputBuffer returned " + inputBufIndex);
                        }
                    }

                    if (!decoderEncoderDone) {
                        int decoderOutputBufferIndex = decoder.dequeueOutputBuffer(decoderInfo, 10000L);

                        // End-of-stream is read from the flags this poll filled in, before the
                        // index is examined.
                        if ((decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Logger.debug("saw decoder EOS");
                            decoderEncoderDone = true;
                        }

                        if (decoderOutputBufferIndex < 0) {
                            if (decoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                // Below API 21 the new buffer array is fetched, and the copy
                                // buffer is sized to the largest buffer's capacity.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    audioOutputBuffers = decoder.getOutputBuffers();
                                    int bufferSize = 0;
                                    for (ByteBuffer buffer : audioOutputBuffers) {
                                        if (bufferSize < buffer.capacity()) {
                                            bufferSize = buffer.capacity();
                                        }
                                    }
                                    outputAudioBuffer = new byte[bufferSize];
                                }

                                Logger.debug("decoder output buffers have changed.");
                            } else if (decoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                Logger.debug("decoder output format has changed to " + decoder.getOutputFormat());
                            } else if (decoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                Logger.debug("try again");
                                checkRetryLimit(limitTry);
                                limitTry++;
                            } else {
                                Logger.debug("decoder dequeueOutputBuffer returned " + decoderOutputBufferIndex);
                            }
                        } else {
                            ByteBuffer decoderOutputBuffer;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                decoderOutputBuffer = decoder.getOutputBuffer(decoderOutputBufferIndex);
                                // On API 21 and later the copy buffer grows to the largest output
                                // buffer seen.
                                if (outputAudioBuffer == null || outputAudioBuffer.length < decoderOutputBuffer.capacity()) {
                                    outputAudioBuffer = new byte[decoderOutputBuffer.capacity()];
                                }
                            } else {
                                decoderOutputBuffer = audioOutputBuffers[decoderOutputBufferIndex];
                            }

                            // Output holding no data is skipped and the feed loop restarts.
                            if ((decoderInfo.size - decoderInfo.offset) <= 0) {
                                continue;
                            }

                            decoderOutputBuffer.position(0);
                            decoderOutputBuffer.get(outputAudioBuffer, decoderInfo.offset, decoderInfo.size);
                            // The decoder buffer is returned as soon as its bytes are copied,
                            // before Sonic processes them.
                            decoder.releaseOutputBuffer(decoderOutputBufferIndex, false);

                            // the speed applies only inside the adjusted time range
                            if (speedupTimeStart <= decoderInfo.presentationTimeUs
                                    && (speedupTimeEnd >= decoderInfo.presentationTimeUs || speedupTimeEnd == 0)) {
                                sonic.setSpeed(speed);
                            } else {
                                sonic.setSpeed(1f);
                            }

                            sonic.putBytes(outputAudioBuffer, decoderInfo.size - decoderInfo.offset);
                        }
                    }

                    // feed the data from the sonic stream to the encoder's input buffer
                    if (emptyReads >= 10) {
                        if (decoderEncoderDone) {
                            Logger.debug("sonic Output Done");
                            sonicOutputDone = true;
                        } else {
                            Logger.debug("try again");
                            checkRetryLimit(limitTry);
                            limitTry++;
                        }
                    }
                    int sonicAvailableBytes = sonic.availableBytes();
                    // Feeding waits until Sonic holds at least minInputBufferSize bytes, unless
                    // the decoder is done (then any positive amount goes) or output is done (then
                    // even 0 bytes go with end-of-stream). With a 4096 minimum and 3000 available,
                    // feeding waits, or sends 3000 once the decoder is done.
                    if (sonicAvailableBytes < minInputBufferSize && (!decoderEncoderDone || sonicAvailableBytes <= 0) && !sonicOutputDone) {
                        if (sonicAvailableBytes == 0) {
                            emptyReads++;
                        }
                    } else {
                        int encoderInputIndex = encoder.dequeueInputBuffer(10000L);

                        if (encoderInputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                            ByteBuffer encoderInputBuffer;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                encoderInputBuffer = encoder.getInputBuffer(encoderInputIndex);
                            } else {
                                encoderInputBuffer = encoderInputBuffers[encoderInputIndex];
                            }

                            // The minimum shrinks to a smaller encoder buffer, so every later read
                            // fits.
                            if (encoderInputBuffer.capacity() < minInputBufferSize) {
                                Logger.info("Recalculation of inputBufferSize: %d-->%d", minInputBufferSize, encoderInputBuffer.capacity());
                                minInputBufferSize = encoderInputBuffer.capacity();
                            }

                            int sonicBufferLimit = Math.min(sonicAvailableBytes, minInputBufferSize);
                            sonic.receiveBytes(inputAudioBuffer, sonicBufferLimit);

                            // inBytes totals every PCM byte sent to the encoder and drives the
                            // output timestamps.
                            inBytes += sonicBufferLimit;

                            encoderInputBuffer.clear();
                            encoderInputBuffer.put(inputAudioBuffer, 0, sonicBufferLimit);
                            encoder.queueInputBuffer(encoderInputIndex, 0, sonicBufferLimit, 0, sonicOutputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            // Once end-of-stream has been queued, the feed loop stops for good and
                            // only output is drained.
                            sonicInputDone = sonicOutputDone;
                            limitTry = 0;
                        } else {
                            Logger.debug("try again");
                            checkRetryLimit(limitTry);
                            limitTry++;
                        }
                        emptyReads = 0;
                        encoderFed = true;
                    }
                }

                int resultStream = encoder.dequeueOutputBuffer(encoderInfo, 10000L);

                if (resultStream == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.debug("try again");
                    checkRetryLimit(limitTry);
                    limitTry++;
                } else if (resultStream == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Logger.debug("encoder output format has changed to " + encoder.getOutputFormat());
                } else if (resultStream == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = encoder.getOutputBuffers();
                    encoderInputBuffers = encoder.getInputBuffers();
                } else {
                    ByteBuffer encodedDataList;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        encodedDataList = encoder.getOutputBuffer(resultStream);
                    } else {
                        encodedDataList = encoderOutputBuffers[resultStream];
                    }

                    // Set the valid buffer range in the ByteBuffer
                    encodedDataList.position(encoderInfo.offset);
                    encodedDataList.limit(encoderInfo.offset + encoderInfo.size);

                    double x = inBytes;
                    double y = sampleRate * 2 * channelCount;
                    // Time = offset + bytes / (sampleRate × 2 × channels) seconds. At 44100 Hz
                    // stereo, 352,800 bytes is 2 s, giving time + 2,000,000 µs.
                    long presTimeUs = time + (long) (x / y * 1E06);

                    encoderInfo.presentationTimeUs = presTimeUs;
                    lastTimestampUs = presTimeUs;
                    muxer.writeSampleData(audioTrackIndex, encodedDataList, encoderInfo);
                    encoder.releaseOutputBuffer(resultStream, false);

                    // Share of the altered duration scaled by progressWeight and added to
                    // lastPercent, reported whenever it grows by at least a point; lastPercent
                    // itself does not change here.
                    float percent = (float) (encoderInfo.presentationTimeUs - time) / audioAlteredDuration * progressWeight;
                    if (percent >= mPercent + 1) {
                        if (progressListener != null) {
                            progressListener.onProgress((int) (lastPercent + percent));
                        }
                        if (verbose) Logger.debug("transcode percents " + (lastPercent + percent));
                        mPercent = percent;
                    }

                    // Encoding stops once output covers the altered duration, even before
                    // end-of-stream.
                    if (audioAlteredDuration <= encoderInfo.presentationTimeUs - time) {
                        Logger.debug("break encoding by end time. duration " + audioAlteredDuration + " presTime " + instantMs);
                        encodingDone = true;
                        break;
                    }

                    if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Logger.debug("break end of stream");
                        encodingDone = true;
                        break;
                    }

                    if (verbose) Logger.debug("dequeued " + encoderInfo.size + " bytes of output data.");
                }
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, VideoTranscoder.class.getSimpleName());
            Logger.log(e);
            throw e;
        } finally {
            // Sonic is flushed and both codecs and the extractor are released whether the pass
            // ended normally or threw.
            sonic.flush();

            if (encoder != null) {
                encoder.stop();
                encoder.release();
            }
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            audioExtractor.release();
        }

        if (encodingDone) {
            Logger.debug("frame count %d", 0);
        }
    }

    /**
     * Hook run once per transcode, after the pipeline is set up and before the first clip; empty
     * by default.
     */
    protected void onTranscodeStart() {

    }

    /**
     * Called once per runTranscode, after the video format is built and before the muxer is
     * created.
     */
    protected abstract void prepareCodecs() throws Exception;

    /**
     * Called after every clip, in decodeVideoClip's finally, including clips that fail.
     */
    protected abstract void releaseVideoResources();

    /**
     * Called once at the end of runTranscode, on both the success and the failure path, before the
     * pipeline and codecs are released.
     */
    protected abstract void releaseAllResources();

    /**
     * Called synchronously on the thread running the transcode, with values that rise by at least
     * a point per call and a final 100 after a successful run.
     */
    public interface ProgressListener {
        void onProgress(int percents);
    }

}
