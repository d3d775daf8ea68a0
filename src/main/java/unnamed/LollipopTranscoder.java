package unnamed;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The transcoder for API 21 and later. The H.264 encoder takes its frames from an input surface on
 * which an EGL context is current; each clip's decoder renders into the OutputPipeline, which draws the
 * frame onto that surface. Video frame times on the output are strictly increasing and start above 0:
 * each clip follows the previous one, frames before the trim start are dropped, the trim end stops the
 * run, and the speed adjuster stretches the clip's own timeline.
 */
public class LollipopTranscoder extends VideoTranscoder {

    /** How often in a row the decoder or the encoder may answer "try again later" before giving up. */
    private static final int MAX_TRIES = 100;
    private static final long TIMEOUT_US = 10000L;

    private EncoderInputSurface encoderSurface;
    private final MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
    private boolean muxerStarted;
    private boolean encoderDone;
    private int videoTrackIndex = -1;
    /** Output time of the last video frame sent to the encoder, in µs. */
    private long lastVideoPtsUs;
    private VideoClip currentClip;

    LollipopTranscoder(Context context, VideoProject project) {
        super(context, project);
    }

    /**
     * Creates the encoder from the video format, puts an EGL context on its input surface (current on
     * this thread from now on, so the OutputPipeline builds its GL objects in it) and starts it.
     */
    @Override
    protected void prepareCodecs() throws Exception {
        muxerStarted = false;
        encoderDone = false;
        videoTrackIndex = -1;
        lastVideoPtsUs = 0;
        segmentLength = 0;

        String mime = videoFormat.getString(MediaFormat.KEY_MIME);
        videoCodec = MediaCodec.createEncoderByType(mime);
        videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoderSurface = new EncoderInputSurface(videoCodec.createInputSurface());
        encoderSurface.makeCurrent();
        videoCodec.start();
    }

    /** Starts this clip's decoder, rendering into the pipeline's surface. */
    @Override
    protected void configureSurface(String mime, MediaFormat inputFormat, Surface inputSurface) throws Exception {
        videoDecoder = new VideoDecoder(mime, inputFormat, inputSurface);
    }

    @Override
    protected void transcodeVideoClip(String mime, MediaFormat inputFormat, OutputPipeline outputSurface,
                                      MediaExtractor videoExtractor, VideoClip clip,
                                      VideoDecoder oes, long time, boolean last) throws Exception {
        currentClip = clip;
        outputSurface.getRenderer().setOffset(clip.getOffsetX(), clip.getOffsetY());

        long trimStartUs = startTime > 0 ? startTime * 1000 : 0;
        long trimEndUs = endTime > 0 ? endTime * 1000 : Long.MAX_VALUE;
        long frameDurationUs = 1000000L / Math.max(1, frameRate);
        // the clip starts one frame after the end of what is already written
        long clipOutputStartUs = lastVideoPtsUs > 0 ? lastVideoPtsUs + frameDurationUs : 0;
        long firstOutLocalUs = -1;
        boolean clipStarted = false;
        // a transition clip (the theme's intro) shows only its own length of the source
        long clipLimitUs = clip.isTransitionClip() && clip.getDuration() > 0
                ? clip.getDuration() * 1000L : Long.MAX_VALUE;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean decoderDone = false;
        int tries = 0;

        while (!decoderDone && !cancelled && !endReached) {
            oes.feedInput(videoExtractor, TIMEOUT_US);
            drainEncoder(false);

            int status = oes.dequeueOutput(info, TIMEOUT_US);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (++tries > MAX_TRIES) {
                    throw new Exception("many tries for decoding " + clip.getFile());
                }
                continue;
            }
            tries = 0;
            if (status < 0) {
                // output format or buffers changed: nothing to do for a surface decoder
                continue;
            }

            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                decoderDone = true;
            }

            long globalUs = time + info.presentationTimeUs;
            boolean render = info.size > 0 && globalUs >= trimStartUs;
            if (info.presentationTimeUs > clipLimitUs) {
                decoderDone = true;
                render = false;
            }
            if (render && globalUs > trimEndUs) {
                Logger.debug("trim end reached at %d us", globalUs);
                endReached = true;
                render = false;
            }

            long outPtsUs = 0;
            if (render) {
                long outLocalUs = adjustForSpeed(info.presentationTimeUs);
                if (firstOutLocalUs < 0) {
                    firstOutLocalUs = outLocalUs;
                }
                outPtsUs = Math.max(clipOutputStartUs + (outLocalUs - firstOutLocalUs), lastVideoPtsUs + 1);
                // a sped-up clip gives more frames than the frame rate needs: the surplus is dropped
                if (lastVideoPtsUs > 0 && outPtsUs - lastVideoPtsUs < frameDurationUs / 2) {
                    render = false;
                }
            }

            oes.releaseOutput(status, render);
            if (render) {
                outputSurface.awaitNewImage();
                outputSurface.drawImage(outPtsUs);
                encoderSurface.setPresentationTime(outPtsUs * 1000);
                encoderSurface.swapBuffers();
                if (!clipStarted) {
                    // the clip's audio starts with its first frame, never before audio already written
                    clipStarted = true;
                    segmentLength = Math.max(segmentLength, outPtsUs);
                }
                lastVideoPtsUs = outPtsUs;
                reportVideoProgress(globalUs / 1000);
            }
        }

        if ((last || endReached) && !cancelled) {
            finishEncoder();
        } else if (clipStarted && !cancelled) {
            awaitMuxerStart();
        }
    }

    /**
     * The clip's audio is written to the muxer right after its video, so the muxer must be running:
     * waits until the encoder has reported its format.
     */
    private void awaitMuxerStart() throws Exception {
        int tries = 0;
        while (!muxerStarted) {
            drainEncoder(false);
            if (!muxerStarted) {
                if (++tries > MAX_TRIES) {
                    throw new Exception("the encoder gave no output format");
                }
                Thread.sleep(TIMEOUT_US / 1000);
            }
        }
    }

    /**
     * Maps a time of the clip's own timeline to the stretched one: a TimeRangeSpeed changes the speed
     * between its start and end (an end of 0 runs to the end of the clip), another enabled speed
     * adjuster changes it everywhere.
     */
    private long adjustForSpeed(long timeUs) {
        if (speedAdjuster == null || !speedAdjuster.isEnabled()) {
            return timeUs;
        }
        float speed = speedAdjuster.getSpeed();
        if (speedAdjuster instanceof TimeRangeSpeed) {
            long start = ((TimeRangeSpeed) speedAdjuster).getStartTime();
            long end = ((TimeRangeSpeed) speedAdjuster).getEndTime();
            if (timeUs < start) {
                return timeUs;
            }
            if (end == 0 || timeUs <= end) {
                return start + (long) ((timeUs - start) / speed);
            }
            return start + (long) ((end - start) / speed) + (timeUs - end);
        }
        return (long) (timeUs / speed);
    }

    /** Sends the end of stream to the encoder and writes all it still holds. */
    private void finishEncoder() throws Exception {
        if (encoderDone) {
            return;
        }
        videoCodec.signalEndOfInputStream();
        drainEncoder(true);
        encoderDone = true;
    }

    /**
     * Writes the encoder's finished frames to the muxer. Without {@code endOfStream} it returns as soon
     * as nothing is ready; with it, it waits until the encoder reports the end of the stream.
     */
    private void drainEncoder(boolean endOfStream) throws Exception {
        int tries = 0;
        while (true) {
            int status = videoCodec.dequeueOutputBuffer(encoderInfo, endOfStream ? TIMEOUT_US : 0);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                if (++tries > MAX_TRIES) {
                    throw new Exception("many tries for encoding");
                }
            } else if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                onEncoderBuffersChanged();
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    throw new IllegalStateException("encoder format changed twice");
                }
                startMuxer(videoCodec.getOutputFormat());
            } else if (status >= 0) {
                tries = 0;
                ByteBuffer data = getEncoderOutputBuffer(status);
                if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // the configuration went to the muxer with the format
                    encoderInfo.size = 0;
                }
                if (encoderInfo.size > 0 && muxerStarted) {
                    data.position(encoderInfo.offset);
                    data.limit(encoderInfo.offset + encoderInfo.size);
                    muxer.writeSampleData(videoTrackIndex, data, encoderInfo);
                }
                videoCodec.releaseOutputBuffer(status, false);
                if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Adds the video track and, when the output gets sound, the audio track, then starts the muxer.
     * The audio format is the one the audio path set (mixer encoder or copied track); without one, the
     * current clip's own audio track format is used.
     */
    private void startMuxer(MediaFormat encoderFormat) throws IOException {
        videoTrackIndex = muxer.addTrack(encoderFormat);
        boolean withAudio = cloneAudioEnabled && needAudioTrack && (audioConfig == null || audioConfig.isEnabled());
        if (withAudio) {
            MediaFormat format = audioFormat;
            if (format == null && currentClip != null) {
                format = readAudioFormat(currentClip);
            }
            if (format != null) {
                audioTrackIndex = muxer.addTrack(format);
            } else {
                Logger.warn("no audio format for the output; writing video only");
            }
        }
        muxer.start();
        muxerStarted = true;
    }

    private static MediaFormat readAudioFormat(VideoClip clip) throws IOException {
        MediaExtractor extractor = MediaFileUtils.createExtractor(clip);
        try {
            int track = MediaFileUtils.findAudioTrack(extractor);
            return track >= 0 ? extractor.getTrackFormat(track) : null;
        } finally {
            extractor.release();
        }
    }

    /** The encoder's output buffer {@code index}. */
    protected ByteBuffer getEncoderOutputBuffer(int index) {
        return videoCodec.getOutputBuffer(index);
    }

    /** The encoder replaced its output buffers (only reported below API 21). */
    protected void onEncoderBuffersChanged() {
    }

    /** Frees the clip's decoder. */
    @Override
    protected void releaseVideoResources() {
        if (videoDecoder != null) {
            videoDecoder.release();
            videoDecoder = null;
        }
    }

    /**
     * Ends the encoder's stream when no clip did (a trim end on a clip boundary), unless cancelled,
     * then frees the decoder and the EGL surface. The encoder and muxer are closed by the caller.
     */
    @Override
    protected void releaseAllResources() {
        try {
            if (!cancelled && muxerStarted && !encoderDone && videoCodec != null) {
                finishEncoder();
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, LollipopTranscoder.class.getSimpleName());
            Logger.log(e);
        }
        releaseVideoResources();
        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }
        currentClip = null;
    }
}
