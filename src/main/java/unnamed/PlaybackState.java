package unnamed;

/**
 * The settings a VideoPlayer plays by, shared between the screen that sets them and the player:
 * speed, where to start, whether and how often to loop, whether to start at once. The player
 * marks the state ready once its media is prepared. Settings changed while a player runs reach
 * it through applySettings.
 */
public class PlaybackState {
    private volatile float speed = 1f;
    private volatile int initialPosition;
    private volatile boolean looping;
    private volatile int loopCount;
    private volatile boolean autoPlay = true;
    private volatile boolean ready;
    private volatile Runnable settingsListener;

    public float getSpeed() {
        return speed;
    }

    /**
     * 1 is normal speed, 2 twice as fast. Takes effect on a running player with applySettings.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getInitialPosition() {
        return initialPosition;
    }

    /**
     * Milliseconds into the video where a new player starts.
     */
    public void setInitialPosition(int initialPosition) {
        this.initialPosition = initialPosition;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public int getLoopCount() {
        return loopCount;
    }

    /**
     * How many times a looping player plays its range before it stops; 0 or less loops forever.
     */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * With auto-play a new player starts playing at once; without it, it shows its first frame
     * and waits.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * The player that runs by this state; it is told when applySettings is called.
     */
    public void setSettingsListener(Runnable settingsListener) {
        this.settingsListener = settingsListener;
    }

    /**
     * Hands the current settings to the running player, if any.
     */
    public void applySettings() {
        Runnable listener = settingsListener;
        if (listener != null) {
            listener.run();
        }
    }
}
