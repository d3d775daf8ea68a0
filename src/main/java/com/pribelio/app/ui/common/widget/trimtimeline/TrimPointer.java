/*
 * A vertical playhead line, drawn white and 5 px wide between the top and bottom bounds at x =
 * position. It can be hit only when it is both visible and enabled, within 15 dp horizontally and
 * 15 dp beyond its span vertically. Drags go through movePosition with a range the caller chooses.
 * It starts hidden, because visible defaults to false.
 */
package com.pribelio.app.ui.common.widget.trimtimeline;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import unnamed.DensityUtil;

public class TrimPointer {
    /**
     * Half-width of the horizontal hit zone, also used as the vertical margin above top and below
     * bottom.
     */
    private static final int touchRadius = DensityUtil.dpToPx(15.0f);
    private int top;
    private int bottom;
    private Paint linePaint;
    private boolean enabled = true;
    private float position;
    private boolean dragging;
    private boolean visible;

    public TrimPointer() {
        this.linePaint = new Paint();
        this.linePaint.setColor(Color.WHITE);
        this.linePaint.setStrokeWidth(5.0f);
        this.linePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Set from the track's top and bottom, so the line spans exactly the thumbnail strip.
     */
    public void setBounds(int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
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
     * Clamps the moved position to [min, max]; if the bounds cross, the upper bound wins for values
     * between them.
     */
    public void movePosition(float dx, float min, float max) {
        float newPosition = this.position + dx;
        if (newPosition < min) {
            this.position = min;
        } else if (newPosition > max) {
            this.position = max;
        } else {
            this.position = newPosition;
        }
    }

    /**
     * Gives the horizontal distance to the line, or -1 on a miss, in the same units handles use,
     * so the owner can compare them directly.
     */
    public float touchDistance(float x, float y) {
        if (this.visible && this.enabled && x > this.position - touchRadius && x < this.position + touchRadius && y > ((float) this.top) - touchRadius && y < ((float) this.bottom) + touchRadius) {
            return Math.abs(x - this.position);
        }
        return -1;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public void drawPointer(Canvas canvas) {
        drawPointerAt(canvas, this.position);
    }

    /**
     * Draws at any x without changing the stored position, and draws nothing while the pointer is
     * hidden.
     */
    public void drawPointerAt(Canvas canvas, float x) {
        if (this.visible) {
            canvas.drawLine(x, this.top, x, this.bottom, this.linePaint);
        }
    }
}
