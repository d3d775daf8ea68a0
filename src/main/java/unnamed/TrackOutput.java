package unnamed;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.ParsableByteArray;

/**
 * Receives the format and the samples of one track.
 */
interface TrackOutput {
    void format(Format format);

    /**
     * Takes length bytes of sample data from data's position on, advancing that position.
     */
    void sampleData(ParsableByteArray data, int length);

    /**
     * Ends a sample of size bytes whose last byte lies offset bytes before the end of the data
     * passed so far. flags are MediaCodec buffer flags.
     */
    void sampleMetadata(long timeUs, int flags, int size, int offset);
}
