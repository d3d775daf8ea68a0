package unnamed;

/**
 * One logged event: when it happened (wall clock and uptime), its code, its payload, the device's
 * time zone offset and the network it was logged on.
 */
final class LogEvent {
    private final long eventTimeMs;
    private final Integer eventCode;
    private final long eventUptimeMs;
    private final byte[] sourceExtension;
    private final long timezoneOffsetSeconds;
    private final NetworkConnectionInfo networkConnectionInfo;

    LogEvent(long eventTimeMs, Integer eventCode, long eventUptimeMs, byte[] sourceExtension,
            long timezoneOffsetSeconds, NetworkConnectionInfo networkConnectionInfo) {
        this.eventTimeMs = eventTimeMs;
        this.eventCode = eventCode;
        this.eventUptimeMs = eventUptimeMs;
        this.sourceExtension = sourceExtension;
        this.timezoneOffsetSeconds = timezoneOffsetSeconds;
        this.networkConnectionInfo = networkConnectionInfo;
    }

    long getEventTimeMs() {
        return eventTimeMs;
    }

    Integer getEventCode() {
        return eventCode;
    }

    long getEventUptimeMs() {
        return eventUptimeMs;
    }

    byte[] getSourceExtension() {
        return sourceExtension;
    }

    long getTimezoneOffsetSeconds() {
        return timezoneOffsetSeconds;
    }

    NetworkConnectionInfo getNetworkConnectionInfo() {
        return networkConnectionInfo;
    }
}
