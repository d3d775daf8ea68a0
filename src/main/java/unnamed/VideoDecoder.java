package unnamed;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The video decoder of one clip, rendering onto a surface (the OutputPipeline's input). Feeds itself
 * from a MediaExtractor whose video track is selected.
 */
public class VideoDecoder {

    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private boolean inputDone;

    /**
     * Creates, configures and starts a decoder for {@code format} that renders into {@code surface}.
     */
    public VideoDecoder(String mime, MediaFormat format, Surface surface) throws IOException {
        codec = MediaCodec.createDecoderByType(mime);
        try {
            codec.configure(format, surface, null, 0);
            codec.start();
        } catch (RuntimeException e) {
            codec.release();
            codec = null;
            throw e;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            inputBuffers = codec.getInputBuffers();
        }
    }

    public MediaCodec getCodec() {
        return codec;
    }

    /** Whether the end of the stream has been queued. */
    public boolean isInputDone() {
        return inputDone;
    }

    /**
     * Moves the extractor's next sample into the decoder, or queues the end of stream when there is no
     * sample left.
     *
     * @return false when no input buffer was free within {@code timeoutUs}
     */
    public boolean feedInput(MediaExtractor extractor, long timeoutUs) {
        if (inputDone) {
            return false;
        }
        int index = codec.dequeueInputBuffer(timeoutUs);
        if (index < 0) {
            return false;
        }
        ByteBuffer buffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? codec.getInputBuffer(index) : inputBuffers[index];
        int size = extractor.readSampleData(buffer, 0);
        if (size < 0) {
            codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputDone = true;
        } else {
            codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
            extractor.advance();
        }
        return true;
    }

    /** Same as MediaCodec.dequeueOutputBuffer. */
    public int dequeueOutput(MediaCodec.BufferInfo info, long timeoutUs) {
        return codec.dequeueOutputBuffer(info, timeoutUs);
    }

    /** Gives the buffer back, rendering it onto the surface when {@code render} is set. */
    public void releaseOutput(int index, boolean render) {
        codec.releaseOutputBuffer(index, render);
    }

    /** Stops and frees the decoder; safe to call more than once. */
    public void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                Logger.log(e);
            }
            codec.release();
            codec = null;
        }
        inputBuffers = null;
    }
}
