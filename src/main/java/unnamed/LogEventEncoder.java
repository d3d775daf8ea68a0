/*
 * Writes the six fields of a LogEvent by name into the encoder context, always in the same order.
 * The context's add calls chain, so one statement writes the whole event.
 */
package unnamed;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

/**
 * Writes the fields of a LogEvent.
 */
final class LogEventEncoder implements ObjectEncoder<LogEvent> {
    @Override
    public void encode(LogEvent value, ObjectEncoderContext context) throws IOException {
        // The payload bytes and the nested network info are passed to the context as they are, so
        // the context decides how arrays and objects are written.
        context.add("eventTimeMs", value.getEventTimeMs())
                .add("eventCode", value.getEventCode())
                .add("eventUptimeMs", value.getEventUptimeMs())
                .add("sourceExtension", value.getSourceExtension())
                .add("timezoneOffsetSeconds", value.getTimezoneOffsetSeconds())
                .add("networkConnectionInfo", value.getNetworkConnectionInfo());
    }
}
