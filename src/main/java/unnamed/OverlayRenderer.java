package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Base of the overlays drawn with the Canvas API over a filtered frame (see
 * BaseGlFilter.drawOverlay). init attaches the context, onSizeChanged gives the frame size in
 * width/height, draw is called per frame with the playback time in milliseconds. Animated parts
 * should advance only when shouldUpdate is set: once per UPDATE_INTERVAL_MS of playback, and never
 * while paused.
 */
public abstract class OverlayRenderer {

    /** Playback time between two animation steps. */
    public static final long UPDATE_INTERVAL_MS = 100;

    private Context context;
    private volatile boolean paused;
    private long lastUpdateTime = -1;

    protected int width;
    protected int height;
    /** Set by draw when this frame should advance the animation. */
    protected boolean shouldUpdate;

    public void init(Context context) {
        onAttach(context);
    }

    /** Keeps the context; subclasses prepare their paints here. */
    public void onAttach(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    public void onSizeChanged(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Draws the overlay for the frame at time (ms). Jumping back in time (a seek) also counts as
     * a step.
     */
    public void draw(Canvas canvas, long time) {
        shouldUpdate = !paused
                && (lastUpdateTime < 0 || time < lastUpdateTime || time - lastUpdateTime >= UPDATE_INTERVAL_MS);
        if (shouldUpdate) {
            lastUpdateTime = time;
        }
        onDraw(canvas, time);
    }

    protected abstract void onDraw(Canvas canvas, long time);

    /**
     * The text size at which text is width pixels wide with the paint's typeface. The paint's own
     * size is left as it was.
     */
    protected float fitTextSize(Paint paint, float width, String text) {
        float oldSize = paint.getTextSize();
        final float probeSize = 100f;
        paint.setTextSize(probeSize);
        float measured = paint.measureText(text);
        paint.setTextSize(oldSize);
        if (measured <= 0) {
            return oldSize;
        }
        return probeSize * width / measured;
    }
}
