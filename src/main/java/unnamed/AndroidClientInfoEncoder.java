/*
 * Writes an AndroidClientInfo through a Firebase encoder context, putting its eight values under
 * their field names in the order they are declared.
 */
package unnamed;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

/**
 * Writes the fields of an AndroidClientInfo.
 */
final class AndroidClientInfoEncoder implements ObjectEncoder<AndroidClientInfo> {
    @Override
    public void encode(AndroidClientInfo value, ObjectEncoderContext context) throws IOException {
        // Each add returns the context, so the calls chain; these strings are the keys of the
        // encoded record, so renaming one changes the output.
        context.add("sdkVersion", value.getSdkVersion())
                .add("model", value.getModel())
                .add("hardware", value.getHardware())
                .add("device", value.getDevice())
                .add("product", value.getProduct())
                .add("osBuild", value.getOsBuild())
                .add("manufacturer", value.getManufacturer())
                .add("fingerprint", value.getFingerprint());
    }
}
