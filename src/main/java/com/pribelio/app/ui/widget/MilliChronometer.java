package com.pribelio.app.ui.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the length of the video being recorded as m:ss.t, refreshed every 100 ms. The recorded
 * video plays at 30 fps, so with a capture rate below that (time-lapse) the shown time grows more
 * slowly than the clock: at 2 fps one real second adds 2/30 of a second.
 */
public class MilliChronometer extends TextView {
    private static final int PLAYBACK_FPS = 30;
    private static final int TICK_MS = 100;

    private int fpsSpeed = PLAYBACK_FPS;
    /** Real time counted in earlier runs, before the last pause. */
    private long accumulatedMs;
    /** SystemClock time of the current run's start, when running. */
    private long runStart;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                updateText();
                postDelayed(this, TICK_MS);
            }
        }
    };

    public MilliChronometer(Context context) {
        super(context);
        updateText();
    }

    public MilliChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateText();
    }

    /**
     * Frames captured per second; 30 counts real time.
     */
    public void setFpsSpeed(int fps) {
        this.fpsSpeed = fps;
    }

    /**
     * Starts counting from the time already accumulated.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        runStart = SystemClock.elapsedRealtime();
        removeCallbacks(tick);
        post(tick);
    }

    /**
     * Stop-motion records in several holds; each hold continues the time of the ones before.
     */
    public void prepareStopMo() {
        start();
    }

    /**
     * Stops counting and keeps the time, so start or prepareStopMo continue from it.
     */
    public void pause() {
        if (running) {
            accumulatedMs += SystemClock.elapsedRealtime() - runStart;
            running = false;
        }
        removeCallbacks(tick);
        updateText();
    }

    /**
     * Stops counting; the time stays shown until reset.
     */
    public void stop() {
        pause();
    }

    public void reset() {
        running = false;
        removeCallbacks(tick);
        accumulatedMs = 0;
        updateText();
    }

    /**
     * Milliseconds of recorded video, scaled by the capture rate.
     */
    public long getTimeElapsed() {
        long real = accumulatedMs;
        if (running) {
            real += SystemClock.elapsedRealtime() - runStart;
        }
        return real * fpsSpeed / PLAYBACK_FPS;
    }

    private void updateText() {
        long elapsed = getTimeElapsed();
        long minutes = elapsed / 60000;
        long seconds = elapsed / 1000 % 60;
        long tenths = elapsed / 100 % 10;
        setText(String.format(Locale.US, "%d:%02d.%d", minutes, seconds, tenths));
    }
}
