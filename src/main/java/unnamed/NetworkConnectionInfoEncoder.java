/*
 * Serializes a NetworkConnectionInfo by writing its connection type and mobile subtype as two
 * named integer fields of the encoder context.
 */
package unnamed;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

/**
 * Writes the fields of a NetworkConnectionInfo.
 */
final class NetworkConnectionInfoEncoder implements ObjectEncoder<NetworkConnectionInfo> {
    @Override
    public void encode(NetworkConnectionInfo value, ObjectEncoderContext context) throws IOException {
        // The strings become the keys in the encoded output; add returns the context, so the
        // second field chains onto the first.
        context.add("networkType", value.getNetworkType())
                .add("mobileSubtype", value.getMobileSubtype());
    }
}
