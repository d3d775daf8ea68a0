package com.pribelio.app.ui.widget;

import android.widget.SeekBar;

/**
 * Runs a SeekBar in steps: the bar goes from 0 to max in units of step, and its listener and
 * setValue work in those units. For example step 100 and max 10000 give a bar of 100 positions,
 * and position 23 reports 2300.
 */
public class SeekBarController {
    private final SeekBar seekBar;
    private final int step;

    public SeekBarController(SeekBar seekBar, int step, int max) {
        this.seekBar = seekBar;
        this.step = step;
        seekBar.setMax(max / step);
    }

    /**
     * The value is rounded down to a whole step, so 2345 shows as 2300.
     */
    public void setValue(int value) {
        seekBar.setProgress(value / step);
    }

    /**
     * The listener gets progress as a value, already multiplied by the step.
     */
    public void setOnSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                listener.onProgressChanged(bar, progress * step, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                listener.onStartTrackingTouch(bar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                listener.onStopTrackingTouch(bar);
            }
        });
    }
}
