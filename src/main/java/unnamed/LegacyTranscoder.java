package unnamed;

import android.content.Context;

import com.pribelio.app.entity.VideoProject;

import java.nio.ByteBuffer;

/**
 * The transcoder for API levels below 21: the same surface pipeline as LollipopTranscoder, reading the
 * encoder's output through the buffer array that MediaCodec hands out there (and replaces when it
 * reports INFO_OUTPUT_BUFFERS_CHANGED).
 */
public class LegacyTranscoder extends LollipopTranscoder {

    private ByteBuffer[] encoderOutputBuffers;

    LegacyTranscoder(Context context, VideoProject project) {
        super(context, project);
    }

    @Override
    protected void prepareCodecs() throws Exception {
        super.prepareCodecs();
        encoderOutputBuffers = videoCodec.getOutputBuffers();
    }

    @Override
    protected ByteBuffer getEncoderOutputBuffer(int index) {
        return encoderOutputBuffers[index];
    }

    @Override
    protected void onEncoderBuffersChanged() {
        encoderOutputBuffers = videoCodec.getOutputBuffers();
    }

    @Override
    protected void releaseAllResources() {
        super.releaseAllResources();
        encoderOutputBuffers = null;
    }
}
