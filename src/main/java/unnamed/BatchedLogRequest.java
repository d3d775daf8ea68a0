package unnamed;

import java.util.List;

/**
 * The log requests sent together in one upload.
 */
final class BatchedLogRequest {
    private final List<LogRequest> logRequests;

    BatchedLogRequest(List<LogRequest> logRequests) {
        this.logRequests = logRequests;
    }

    List<LogRequest> getLogRequests() {
        return logRequests;
    }
}
