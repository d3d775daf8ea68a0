/*
 * Encodes a ClientInfo as two named fields, clientType and androidClientInfo, for a Firebase
 * ObjectEncoderContext; the chained add calls write them in that order.
 */
package unnamed;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

/**
 * Writes the fields of a ClientInfo.
 */
final class ClientInfoEncoder implements ObjectEncoder<ClientInfo> {
    @Override
    public void encode(ClientInfo value, ObjectEncoderContext context) throws IOException {
        context.add("clientType", value.getClientType())
                .add("androidClientInfo", value.getAndroidClientInfo());
    }
}
