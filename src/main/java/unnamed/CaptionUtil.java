package unnamed;

import android.media.MediaCodec;

import com.google.android.exoplayer2.util.ParsableByteArray;

/**
 * Takes closed captions out of H.264/H.265 SEI messages. The captions are CEA-608/708 cc_data
 * carried in user_data_registered_itu_t_t35 messages as ATSC A/53 lays them out (country 0xB5,
 * provider 0x31, user id "GA94", user data type 3).
 */
final class CaptionUtil {
    private static final int PAYLOAD_TYPE_CC = 4;
    private static final int COUNTRY_CODE = 0xB5;
    private static final int PROVIDER_CODE = 0x31;
    private static final int USER_ID = 0x47413934; // "GA94"
    private static final int USER_DATA_TYPE_CODE = 0x3;

    private CaptionUtil() {
    }

    /**
     * Reads the SEI messages from the buffer's position to its end and writes the cc_data of each
     * caption message, as one key-frame sample at presentationTimeUs, to every output. The last
     * byte (the RBSP trailing bits) is not read as a message.
     */
    static void consume(long presentationTimeUs, ParsableByteArray seiBuffer, TrackOutput[] outputs) {
        while (seiBuffer.bytesLeft() > 1) {
            int payloadType = readNon255TerminatedValue(seiBuffer);
            int payloadSize = readNon255TerminatedValue(seiBuffer);
            if (payloadType == -1 || payloadSize == -1 || payloadSize > seiBuffer.bytesLeft()) {
                // A cut or damaged message: nothing more can be read.
                seiBuffer.skipBytes(seiBuffer.bytesLeft());
                return;
            }
            int nextPayloadPosition = seiBuffer.getPosition() + payloadSize;
            if (isCaptionMessage(payloadType, payloadSize, seiBuffer)) {
                seiBuffer.skipBytes(8); // country, provider, user id, user data type
                int ccCount = seiBuffer.readUnsignedByte() & 0x1F;
                seiBuffer.skipBytes(1); // em_data
                int sampleLength = ccCount * 3;
                if (seiBuffer.getPosition() + sampleLength <= nextPayloadPosition) {
                    int sampleStartPosition = seiBuffer.getPosition();
                    for (TrackOutput output : outputs) {
                        seiBuffer.setPosition(sampleStartPosition);
                        output.sampleData(seiBuffer, sampleLength);
                        output.sampleMetadata(presentationTimeUs, MediaCodec.BUFFER_FLAG_KEY_FRAME,
                                sampleLength, 0);
                    }
                }
            }
            seiBuffer.setPosition(nextPayloadPosition);
        }
    }

    /**
     * An SEI type or size: a run of 0xFF bytes, each adding 255, then a byte under 0xFF that is
     * added too. -1 when the buffer ends first.
     */
    private static int readNon255TerminatedValue(ParsableByteArray buffer) {
        int value = 0;
        while (buffer.bytesLeft() > 0) {
            int b = buffer.readUnsignedByte();
            value += b;
            if (b != 0xFF) {
                return value;
            }
        }
        return -1;
    }

    /**
     * Looks at the message header without moving the buffer's position.
     */
    private static boolean isCaptionMessage(int payloadType, int payloadSize, ParsableByteArray buffer) {
        if (payloadType != PAYLOAD_TYPE_CC || payloadSize < 10) {
            return false;
        }
        int startPosition = buffer.getPosition();
        int countryCode = buffer.readUnsignedByte();
        int providerCode = buffer.readUnsignedShort();
        int userIdentifier = buffer.readInt();
        int userDataTypeCode = buffer.readUnsignedByte();
        buffer.setPosition(startPosition);
        return countryCode == COUNTRY_CODE && providerCode == PROVIDER_CODE
                && userIdentifier == USER_ID && userDataTypeCode == USER_DATA_TYPE_CODE;
    }
}
