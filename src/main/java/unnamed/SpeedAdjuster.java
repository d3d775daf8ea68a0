package unnamed;

/**
 * The playback speed that a transcode applies; 1 leaves the clip as it is.
 */
public class SpeedAdjuster {
    private final float speed;

    public SpeedAdjuster(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public boolean isEnabled() {
        return speed != 1f;
    }
}
