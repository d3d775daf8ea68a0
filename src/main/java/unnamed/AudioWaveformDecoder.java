/*
 * Turns an audio track into a fixed number of peak values using MediaExtractor and MediaCodec.
 * Both public entry points open an extractor, pass it to decode, and release it (and the asset
 * descriptor) even when decoding throws. decode selects the audio track, settles the length in
 * microseconds, and runs the codec's feed-and-drain loop. Each decoded PCM buffer goes to
 * collectPeaks, which keeps the largest magnitude per slice in one int array shared across all
 * buffers. normalize then scales that array by its largest value.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.pribelio.app.exception.UnsupportedAudioFileFormatException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes an audio file into a peak waveform for the trim screens: the track's length is cut into equal
 * slices, and each slice gives the largest sample magnitude in it, scaled so that the loudest slice is
 * 1 (all 0 for silence).
 */
public class AudioWaveformDecoder {

    /**
     * Each dequeue call waits up to 10 ms, so 200 empty output polls add up to at least about 2 s
     * of waiting before the stall error.
     */
    private static final long TIMEOUT_US = 10000L;
    /** Polls in a row without progress after which decoding gives up. */
    private static final int MAX_TRIES = 200;

    /**
     * @param durationMs   length of the track in ms; 0 or less takes the length from the file
     * @param outputSamples number of peaks to return
     */
    public float[] decodeFromFile(String path, long durationMs, int outputSamples)
            throws IOException, UnsupportedAudioFileFormatException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            return decode(extractor, path, durationMs, outputSamples);
        } finally {
            // Released in finally so the extractor's native resources are freed on every exit
            // path.
            extractor.release();
        }
    }

    /** Same as {@link #decodeFromFile} for a file inside the app's assets. */
    public float[] decodeFromAssets(String assetPath, AssetManager assets, long durationMs, int outputSamples)
            throws IOException, UnsupportedAudioFileFormatException {
        AssetFileDescriptor afd = assets.openFd(assetPath);
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return decode(extractor, assetPath, durationMs, outputSamples);
        } finally {
            extractor.release();
            // The descriptor must stay open while the extractor reads from it, so it is closed
            // only after the extractor is released.
            afd.close();
        }
    }

    private float[] decode(MediaExtractor extractor, String name, long durationMs, int outputSamples)
            throws IOException, UnsupportedAudioFileFormatException {
        if (outputSamples <= 0) {
            throw new IllegalArgumentException("outputSamples must be positive: " + outputSamples);
        }
        int track = MediaFileUtils.findAudioTrack(extractor);
        if (track < 0) {
            throw new UnsupportedAudioFileFormatException("No audio track in " + name);
        }
        extractor.selectTrack(track);
        MediaFormat format = extractor.getTrackFormat(track);
        String mime = format.getString(MediaFormat.KEY_MIME);

        // A positive caller length wins, converted from ms to µs (2500 ms gives 2,500,000 µs);
        // otherwise the container's KEY_DURATION is used.
        long durationUs = durationMs > 0 ? durationMs * 1000 : 0;
        if (durationUs <= 0 && format.containsKey(MediaFormat.KEY_DURATION)) {
            durationUs = format.getLong(MediaFormat.KEY_DURATION);
        }
        if (durationUs <= 0) {
            throw new UnsupportedAudioFileFormatException("Unknown length of " + name);
        }

        // One entry per slice, holding the largest absolute 16-bit sample seen so far in any
        // buffer.
        int[] peaks = new int[outputSamples];
        // These come from the track format, and an output format change later replaces them.
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        MediaCodec codec = null;
        try {
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
        } catch (IllegalArgumentException | IllegalStateException e) {
            // createDecoderByType may have succeeded before configure failed, so the codec is
            // released before the error is reported.
            if (codec != null) {
                codec.release();
            }
            throw new UnsupportedAudioFileFormatException("Can not decode " + mime + ": " + e.getMessage());
        }

        try {
            codec.start();
            // Before Lollipop, buffers are fetched as arrays. Null arrays select the per-index
            // getters on newer systems.
            ByteBuffer[] inputBuffers = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? codec.getInputBuffers() : null;
            ByteBuffer[] outputBuffers = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? codec.getOutputBuffers() : null;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            int tries = 0;

            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = inputBuffers != null ? inputBuffers[inIndex] : codec.getInputBuffer(inIndex);
                        int size = extractor.readSampleData(buffer, 0);
                        // A negative size means the extractor has no more samples. An empty buffer
                        // flagged end of stream lets the codec drain and later report the flag on
                        // output.
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    // tries counts polls in a row that gave no output buffer and no format or
                    // buffer change.
                    tries = 0;
                    ByteBuffer buffer = outputBuffers != null ? outputBuffers[outIndex] : codec.getOutputBuffer(outIndex);
                    if (info.size > 0) {
                        // Limiting to the valid bytes and slicing makes index 0 the first sample.
                        // collectPeaks can then read with absolute indices in native byte order.
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        collectPeaks(buffer.slice().order(ByteOrder.nativeOrder()), info.presentationTimeUs,
                                sampleRate, channels, durationUs, peaks);
                    }
                    // Every output buffer goes back to the codec, including the end-of-stream one.
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder's real output can differ from the track format, and later
                    // buffers are read with these values.
                    MediaFormat outputFormat = codec.getOutputFormat();
                    sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                } else if (++tries > MAX_TRIES) {
                    throw new IOException("Decoding " + name + " stalled");
                }
            }
        } finally {
            try {
                // stop can throw in a bad codec state; the exception is logged so release still
                // runs.
                codec.stop();
            } catch (IllegalStateException e) {
                Logger.log(e);
            }
            codec.release();
        }
        return normalize(peaks);
    }

    /**
     * Adds the 16-bit samples of one decoded buffer, starting at {@code timeUs}, to the peaks of the
     * slices they fall in.
     */
    static void collectPeaks(ByteBuffer pcm, long timeUs, int sampleRate, int channels, long durationUs, int[] peaks) {
        // Two bytes per sample per channel, so 4096 bytes of stereo give 1024 frames.
        int frames = pcm.remaining() / (2 * channels);
        for (int frame = 0; frame < frames; frame++) {
            // At 44100 Hz, frame 441 lies 10,000 µs after the buffer's start.
            long frameTimeUs = timeUs + frame * 1000000L / sampleRate;
            // With 100 slices over 10,000,000 µs, a frame at 2,345,000 µs falls into slice 23.
            int slice = (int) (frameTimeUs * peaks.length / durationUs);
            if (slice < 0) {
                continue;
            }
            if (slice >= peaks.length) {
                // Frames only get later within a buffer, so once past the last slice the rest can
                // be skipped.
                break;
            }
            for (int c = 0; c < channels; c++) {
                // The short is widened before abs, so -32768 becomes 32768 instead of staying
                // negative.
                int magnitude = Math.abs((int) pcm.getShort((frame * channels + c) * 2));
                if (magnitude > peaks[slice]) {
                    peaks[slice] = magnitude;
                }
            }
        }
    }

    /** The peaks scaled to 0..1 by the largest one. */
    static float[] normalize(int[] peaks) {
        // Starting at 0 means all-zero peaks keep max at 0, which skips the division and leaves an
        // all-zero result.
        int max = 0;
        for (int peak : peaks) {
            max = Math.max(max, peak);
        }
        float[] result = new float[peaks.length];
        if (max > 0) {
            for (int i = 0; i < peaks.length; i++) {
                // Peaks {8000, 16000, 4000} have max 16000 and give {0.5, 1.0, 0.25}.
                result[i] = peaks[i] / (float) max;
            }
        }
        return result;
    }
}
