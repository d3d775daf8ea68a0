package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.pribelio.app.entity.AudioData;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The PCM decoder of one AudioMixer track. The constructor only reads the track's format; the codec is
 * created and started by {@link #startCodec()} and dropped again by {@link #reset()}, so tracks that do
 * not play at the same time need not hold a decoder each. The track's samples come from the mixer's own
 * extractor.
 */
public class TrackDecoder {

    private final AudioData audio;
    private final MediaFormat format;
    private final long startTimeMs;
    private MediaCodec codec;
    private boolean codecStarted;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    /**
     * @param startTimeMs the mix time the mixer starts at, for the log
     * @throws IOException when the track's file cannot be opened or holds no audio
     */
    public TrackDecoder(Context context, AudioData audio, long startTimeMs) throws IOException {
        this.audio = audio;
        this.startTimeMs = startTimeMs;

        MediaExtractor extractor = new MediaExtractor();
        try {
            if (audio.isFromAssets()) {
                AssetFileDescriptor afd = context.getAssets().openFd(audio.getFile());
                try {
                    extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                extractor.setDataSource(audio.getFile());
            }
            int track = MediaFileUtils.findAudioTrack(extractor);
            if (track < 0) {
                throw new IOException("No audio track in " + audio.getFile());
            }
            format = extractor.getTrackFormat(track);
        } finally {
            extractor.release();
        }
    }

    public boolean isCodecStarted() {
        return codecStarted;
    }

    /**
     * Creates, configures and starts the decoder; does nothing when it is already running.
     */
    public void startCodec() throws IOException {
        if (codecStarted) {
            return;
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        Logger.debug("start decoder %s for %s (mix start %d ms)", mime, audio.getFile(), startTimeMs);
        codec = MediaCodec.createDecoderByType(mime);
        codec.configure(format, null, null, 0);
        codec.start();
        codecStarted = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        }
    }

    /** The running decoder, or null when it is not started. */
    public MediaCodec getCodec() {
        return codec;
    }

    /** The decoder's input buffers, for API levels below 21 (null otherwise). */
    public ByteBuffer[] getInputBuffers() {
        return inputBuffers;
    }

    /** The decoder's output buffers, for API levels below 21 (null otherwise). */
    public ByteBuffer[] getOutputBuffers() {
        return outputBuffers;
    }

    /** Replaces the output buffers after the decoder reported INFO_OUTPUT_BUFFERS_CHANGED. */
    public void setOutputBuffers(ByteBuffer[] outputBuffers) {
        this.outputBuffers = outputBuffers;
    }

    /**
     * Stops and frees the decoder; {@link #startCodec()} makes a new one.
     */
    public void reset() {
        if (codec != null) {
            try {
                if (codecStarted) {
                    codec.stop();
                }
            } catch (IllegalStateException e) {
                ErrorReporter.getInstance().report(e, TrackDecoder.class.getSimpleName());
                Logger.log(e);
            }
            codec.release();
            codec = null;
        }
        codecStarted = false;
        inputBuffers = null;
        outputBuffers = null;
    }

    public void release() {
        reset();
    }
}
