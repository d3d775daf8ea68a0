/*
 * Writes the six fields of a LogRequest by name into the encoder context, in a fixed order,
 * through one chain of add calls.
 */
package unnamed;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

/**
 * Writes the fields of a LogRequest.
 */
final class LogRequestEncoder implements ObjectEncoder<LogRequest> {
    @Override
    public void encode(LogRequest value, ObjectEncoderContext context) throws IOException {
        context.add("requestTimeMs", value.getRequestTimeMs())
                .add("requestUptimeMs", value.getRequestUptimeMs())
                .add("clientInfo", value.getClientInfo())
                .add("logSource", value.getLogSource())
                .add("logSourceName", value.getLogSourceName())
                .add("logEvent", value.getLogEvents());
    }
}
