// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.Format, of the 2.11-and-older API whose 10-argument
// createTextSampleFormat the app calls (served ExoPlayer 2.14+ lacks it). The app used obfuscated names:
// fields b, j, d, B, C, l and the factory a(...).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.drm.DrmInitData;

import java.util.Collections;
import java.util.List;

/**
 * The format of a media track. Only the text-sample fields that caption tracks use.
 */
public final class Format {
    /** Track id, or null. */
    public final String id;
    /** Mime type of the samples, e.g. application/cea-608. */
    public final String sampleMimeType;
    /** RFC 6381 codecs string, or null. */
    public final String codecs;
    /** Average bitrate in bits per second, or -1 when unknown. */
    public final int bitrate;
    /** Track selection flags. */
    public final int selectionFlags;
    /** Language code, or null. */
    public final String language;
    /** Caption channel (CEA-608 channel or CEA-708 service number), or -1 when unknown. */
    public final int accessibilityChannel;
    /** DRM data, or null. */
    public final DrmInitData drmInitData;
    /** Offset added to the sample times of subsamples, or Long.MAX_VALUE for none. */
    public final long subsampleOffsetUs;
    /** Codec initialization data; never null, possibly empty. */
    public final List<byte[]> initializationData;

    private Format(String id, String sampleMimeType, String codecs, int bitrate, int selectionFlags,
            String language, int accessibilityChannel, DrmInitData drmInitData, long subsampleOffsetUs,
            List<byte[]> initializationData) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.selectionFlags = selectionFlags;
        this.language = language;
        this.accessibilityChannel = accessibilityChannel;
        this.drmInitData = drmInitData;
        this.subsampleOffsetUs = subsampleOffsetUs;
        this.initializationData = initializationData == null
                ? Collections.<byte[]>emptyList() : initializationData;
    }

    public static Format createTextSampleFormat(String id, String sampleMimeType, String codecs,
            int bitrate, int selectionFlags, String language, int accessibilityChannel,
            DrmInitData drmInitData, long subsampleOffsetUs, List<byte[]> initializationData) {
        return new Format(id, sampleMimeType, codecs, bitrate, selectionFlags, language,
                accessibilityChannel, drmInitData, subsampleOffsetUs, initializationData);
    }
}
