/*
 * Turns a batch into one encoded object whose only field, logRequest, holds the batch's list of
 * log requests.
 */
package unnamed;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

/**
 * Writes the fields of a BatchedLogRequest.
 */
final class BatchedLogRequestEncoder implements ObjectEncoder<BatchedLogRequest> {
    @Override
    public void encode(BatchedLogRequest value, ObjectEncoderContext context) throws IOException {
        // The list goes in as one repeated field; the context encodes each element with its
        // registered LogRequest encoder.
        context.add("logRequest", value.getLogRequests());
    }
}
