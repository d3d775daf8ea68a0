/*
 * Models one draggable trim handle as a rectangle: position is its left edge, width and height its
 * size, and top its vertical offset. A hit in touchDistance records the press position and, when a
 * long-click listener is set, schedules a one-second long-press task on a Handler. That task is
 * cancelled by moveBy once the handle strays past the slop, and by setActive(false),
 * setDragging(false) or release. The x reported to callers depends on side: a RIGHT handle reports
 * its left edge, LEFT and CENTER handles report their right edge. Subclasses supply the drawing
 * through drawHandle.
 */
package com.pribelio.app.ui.common.widget.trimtimeline;

import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;

import unnamed.DensityUtil;

/**
 * Base class for trim handle buttons (left, right, center).
 * Handles touch tracking, drag, and long press detection.
 */
public abstract class TrimHandleBase {
    protected int width;
    protected int height;
    protected float position;
    protected float top;
    protected boolean touched;
    /**
     * The hit box is widened by 12 dp on every side, so small handles are easier to grab.
     */
    private static final int touchPad = DensityUtil.dpToPx(12.0f);
    /**
     * How far the handle may move from where it was pressed before a pending long press is
     * dropped.
     */
    private static final int moveSlop = DensityUtil.dpToPx(2.0f);
    private float pressDownX;
    protected HandleSide side;
    private Runnable longPressTask;
    private boolean visible;
    private boolean dragging;
    /**
     * A value of -1 means "no bound" for either limit, so a real bound of -1 cannot be expressed.
     */
    private int maxPosition = -1;
    private int minPosition = -1;
    private View.OnLongClickListener longClickListener;
    private boolean enabled;
    /**
     * The Handler binds to the looper of the thread that builds the handle, so the long-press task
     * runs on that thread.
     */
    private Handler handler = new Handler();

    public TrimHandleBase(HandleSide side, int width, int height, float position, float top) {
        this.side = side;
        this.width = width;
        this.height = height;
        this.position = position;
        this.top = top;
        dragging = false;
        visible = true;
        enabled = true;
        longPressTask = new Runnable() {
            public void run() {
                // The state is checked again when the task fires, because the touch may have ended
                // or changed during the one-second delay.
                if (longClickListener != null && enabled && dragging && touched) {
                    cancelLongPress();
                    longClickListener.onLongClick(null);
                }
            }
        };
    }

    private void cancelLongPress() {
        handler.removeCallbacks(longPressTask);
    }

    public void setSide(HandleSide handleSide) {
        this.side = handleSide;
    }

    protected abstract void drawHandle(Canvas canvas);

    public HandleSide getSide() {
        return this.side;
    }

    public int getHandleWidth() {
        return this.width;
    }

    /**
     * The given x is the handle's inner edge, which makes this the inverse of getPositionX: with
     * width 20 and x 100, a RIGHT handle stores 100 and a LEFT handle stores 80, and both then
     * report 100.
     */
    public void setHandlePosition(float x) {
        if (this.side == HandleSide.RIGHT) {
            this.position = x;
        } else {
            this.position = x - this.width;
        }
    }

    public float getPosition() {
        return this.position;
    }

    public boolean isShown() {
        return this.visible;
    }

    public float getPositionX() {
        return getOffsetX(0.0f);
    }

    public boolean isActive() {
        return this.touched;
    }

    public boolean isDragging() {
        return this.dragging;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void release() {
        cancelLongPress();
    }

    public void setLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.longClickListener = onLongClickListener;
    }

    public void drawIfEnabled(Canvas canvas) {
        if (this.enabled) {
            drawHandle(canvas);
        }
    }

    public float getOffsetX(float dx) {
        return dx + (this.side == HandleSide.RIGHT ? this.position : this.position + this.width);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setActive(boolean active) {
        this.touched = active;
        if (!this.touched) {
            cancelLongPress();
        }
    }

    /**
     * Bounds clamp the stored left edge, not the reported edge x, and the return value tells the
     * caller whether anything actually moved, which is false when a clamp absorbs the whole move.
     */
    public boolean moveBy(float dx) {
        float oldPosition = this.position;
        this.position += dx;
        if (this.minPosition != -1 && this.position < this.minPosition) {
            this.position = this.minPosition;
        }
        if (this.maxPosition != -1 && this.position > this.maxPosition) {
            this.position = this.maxPosition;
        }
        // The distance is measured from the position at press time, not from the last move, so
        // slow drags still cancel once they add up to more than the slop.
        if (moveSlop < Math.abs(this.pressDownX - this.position)) {
            cancelLongPress();
        }
        if (this.position != oldPosition) {
            return true;
        }
        return false;
    }

    /**
     * Returns the distance from x to the left edge, or -1 on a miss, so callers can pick the
     * closest target. A hit also records pressDownX and starts the long-press timer, whether or
     * not the caller then picks this handle. Enabled state is not checked here.
     */
    public float touchDistance(float x, float y) {
        if (this.visible && x > this.position - touchPad && x < this.width + this.position + touchPad && y > this.top - touchPad && y < this.height + this.top + touchPad) {
            this.pressDownX = this.position;
            if (this.longClickListener != null) {
                this.handler.postDelayed(this.longPressTask, 1000);
            }
            return Math.abs(x - this.position);
        }
        return -1;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
        if (!dragging) {
            cancelLongPress();
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setBounds(int minPosition, int maxPosition) {
        this.minPosition = minPosition;
        this.maxPosition = maxPosition;
    }

    /**
     * Unlike moveBy, this sets an absolute left edge and reports nothing back.
     */
    public void setPositionClamped(float position) {
        if (this.minPosition != -1 && position < this.minPosition) {
            position = this.minPosition;
        }
        if (this.maxPosition != -1 && position > this.maxPosition) {
            position = this.maxPosition;
        }
        this.position = position;
    }

    public enum HandleSide {
        LEFT,
        RIGHT,
        CENTER
    }
}
