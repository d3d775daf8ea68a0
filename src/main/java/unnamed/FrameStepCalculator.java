package unnamed;

/**
 * The time between the frames of a GIF (its frame step, in ms) for a trimmed range. Short ranges
 * get smooth motion; longer ones fewer frames a second, and the step grows further when the range
 * would otherwise need more than {@link #MAX_FRAMES} frames, which keeps the file small.
 */
public final class FrameStepCalculator {

    /** The most frames a GIF gets. */
    static final int MAX_FRAMES = 100;
    /** 15 fps: ranges up to 3 s. */
    static final int STEP_SHORT = 66;
    /** 10 fps: ranges up to 6 s. */
    static final int STEP_MEDIUM = 100;
    /** 8 fps: longer ranges. */
    static final int STEP_LONG = 125;

    private FrameStepCalculator() {
    }

    /** The step for the length of the range [start, end] in ms. */
    public static int baseFrameStep(int start, int end) {
        int length = Math.max(0, end - start);
        if (length <= 3000) {
            return STEP_SHORT;
        }
        if (length <= 6000) {
            return STEP_MEDIUM;
        }
        return STEP_LONG;
    }

    /**
     * The step to use: baseStep, made longer when the range would need more than MAX_FRAMES
     * frames at it. Example: 10000 ms at 66 ms would be 152 frames, so the step becomes 100.
     */
    public static int frameStep(int start, int end, int baseStep) {
        int length = Math.max(0, end - start);
        int step = Math.max(1, baseStep);
        if (length / step > MAX_FRAMES) {
            step = (length + MAX_FRAMES - 1) / MAX_FRAMES;
        }
        return step;
    }
}
