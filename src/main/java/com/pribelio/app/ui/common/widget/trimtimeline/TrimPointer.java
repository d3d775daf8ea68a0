package com.pribelio.app.ui.common.widget.trimtimeline;

import android.graphics.Canvas;
import android.graphics.Paint;

import unnamed.DensityUtil;

public class TrimPointer {
    /**
     * Hit area reaches this far on each side of the line, and above and below the track.
     */
    private static final int touchRadius = DensityUtil.dpToPx(15.0f);
    private int top;
    private int bottom;
    private Paint linePaint;
    private boolean enabled = true;
    private float position;
    private boolean dragging;
    /**
     * Starts hidden until shown; enabled starts true.
     */
    private boolean visible;

    public TrimPointer() {
        this.linePaint = new Paint();
        this.linePaint.setColor(-1);
        this.linePaint.setStrokeWidth(5.0f);
        this.linePaint.setStyle(Paint.Style.STROKE);
    }

    public void setBounds(int i, int i2) {
        this.top = i;
        this.bottom = i2;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isDragging() {
        return this.dragging;
    }

    public float getPosition() {
        return this.position;
    }

    /**
     * Clamps the moved position to [f2, f3]; if the bounds cross, the upper bound wins for values
     * between them.
     */
    public void movePosition(float f, float f2, float f3) {
        float f4 = this.position + f;
        if (f4 < f2) {
            this.position = f2;
        } else if (f4 > f3) {
            this.position = f3;
        } else {
            this.position = f4;
        }
    }

    /**
     * Returns -1 when hidden, disabled or missed; otherwise the horizontal distance to the line.
     */
    public float touchDistance(float f, float f2) {
        if (this.visible && this.enabled && f > this.position - ((float) touchRadius) && f < this.position + ((float) touchRadius) && f2 > ((float) this.top) - ((float) touchRadius) && f2 < ((float) this.bottom) + ((float) touchRadius)) {
            return Math.abs(f - this.position);
        }
        return -1;
    }

    public void setDragging(boolean z) {
        this.dragging = z;
    }

    public void setVisible(boolean z) {
        this.visible = z;
    }

    public void setEnabled(boolean z) {
        this.enabled = z;
    }

    public void setPosition(float f) {
        this.position = f;
    }

    public void drawPointer(Canvas canvas) {
        drawPointerAt(canvas, this.position);
    }

    /**
     * Draws a white 5 px vertical line over the track height, only while visible.
     */
    public void drawPointerAt(Canvas canvas, float f) {
        if (this.visible) {
            canvas.drawLine(f, (float) this.top, f, (float) this.bottom, this.linePaint);
        }
    }
}
