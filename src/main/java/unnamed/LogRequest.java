package unnamed;

import java.util.List;

/**
 * The events of one log source, with the time of the request and the client that makes it. A
 * source is named by number or by name; the other one is null.
 */
final class LogRequest {
    private final long requestTimeMs;
    private final long requestUptimeMs;
    private final ClientInfo clientInfo;
    private final Integer logSource;
    private final String logSourceName;
    private final List<LogEvent> logEvents;

    LogRequest(long requestTimeMs, long requestUptimeMs, ClientInfo clientInfo, Integer logSource,
            String logSourceName, List<LogEvent> logEvents) {
        this.requestTimeMs = requestTimeMs;
        this.requestUptimeMs = requestUptimeMs;
        this.clientInfo = clientInfo;
        this.logSource = logSource;
        this.logSourceName = logSourceName;
        this.logEvents = logEvents;
    }

    long getRequestTimeMs() {
        return requestTimeMs;
    }

    long getRequestUptimeMs() {
        return requestUptimeMs;
    }

    ClientInfo getClientInfo() {
        return clientInfo;
    }

    Integer getLogSource() {
        return logSource;
    }

    String getLogSourceName() {
        return logSourceName;
    }

    List<LogEvent> getLogEvents() {
        return logEvents;
    }
}
