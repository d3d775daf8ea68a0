package unnamed;

/**
 * A speed that applies between two points of the clip, given in ms and kept in microseconds, the
 * unit of the decoder times that the transcoder compares them with.
 */
public class TimeRangeSpeed extends SpeedAdjuster {
    private final long startTime;
    private final long endTime;

    public TimeRangeSpeed(float speed, long startTimeMs, long endTimeMs) {
        super(speed);
        this.startTime = startTimeMs * 1000L;
        this.endTime = endTimeMs * 1000L;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
