/*
 * Creates one ExoPlayer text output track per closed-caption format and passes SEI payloads to
 * CaptionUtil, which writes them into those tracks. initTracks must run before writeSamples,
 * because the track array starts empty and is filled there in format order.
 */
package unnamed;

import com.google.android.exoplayer2.Format;

import java.util.List;

final class ClosedCaptionTracks {
    private final TrackOutput[] tracks;
    private final List<Format> formats;

    public ClosedCaptionTracks(List<Format> formats) {
        this.formats = formats;
        tracks = new TrackOutput[formats.size()];
    }

    /**
     * Each format must be CEA-608 or CEA-708, or checkArgument throws. generateNewId runs first on
     * every pass so each track gets a fresh track id, and a format with no id of its own gets the
     * generator's current format id.
     */
    public void initTracks(ExtractorOutput output, PayloadReader.TrackIdGenerator idGenerator) {
        for (int i = 0; i < tracks.length; i++) {
            idGenerator.generateNewId();
            TrackOutput channelTrack = output.track(idGenerator.getTrackId(), 3);
            Format inputFormat = formats.get(i);
            String mimeType = inputFormat.sampleMimeType;
            com.google.android.exoplayer2.util.Assertions.checkArgument(
                    "application/cea-608".equals(mimeType) || "application/cea-708".equals(mimeType),
                    "Invalid closed caption mime type provided: " + mimeType
            );
            String formatId = inputFormat.id;
            if (formatId == null) {
                formatId = idGenerator.getFormatId();
            }
            // The new text format keeps the input's selection flags, language, accessibility
            // channel and initialization data, with no codecs, no bitrate (-1) and a subsample
            // offset of Long.MAX_VALUE.
            Format format = Format.createTextSampleFormat(
                    formatId,
                    mimeType,
                    null,
                    -1,
                    inputFormat.selectionFlags,
                    inputFormat.language,
                    inputFormat.accessibilityChannel,
                    null,
                    Long.MAX_VALUE,
                    inputFormat.initializationData
            );
            channelTrack.format(format);
            tracks[i] = channelTrack;
        }
    }

    public void writeSamples(long timeUs, com.google.android.exoplayer2.util.ParsableByteArray seiBuffer) {
        CaptionUtil.consume(timeUs, seiBuffer, tracks);
    }
}
