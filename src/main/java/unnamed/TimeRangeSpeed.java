package unnamed;

/**
 * A speed that applies between two points of the clip.
 */
public class TimeRangeSpeed extends SpeedAdjuster {
    private final long startTime;
    private final long endTime;

    public TimeRangeSpeed(float speed, long startTime, long endTime) {
        super(speed);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
