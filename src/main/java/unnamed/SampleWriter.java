/*
 * Contract for writing encoded media samples into a MediaMuxer track: it reports the current time
 * and key frames, advances past a sample and tells when writing is finished.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

public interface SampleWriter
{
    float getTimeUs();
    void writeSample(MediaMuxer muxer, int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
    boolean isKeyFrame(MediaCodec.BufferInfo bufferInfo);
    void advance(MediaCodec.BufferInfo bufferInfo);
    boolean isFinished();
}
