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
    /**
     * Left edge of the drawn handle. getOffsetX turns it into the inner edge used for trim math.
     */
    protected float position;
    protected float top;
    protected boolean touched;
    private static final int touchPad = DensityUtil.dpToPx(12.0f);
    private static final int moveSlop = DensityUtil.dpToPx(2.0f);
    private float pressDownX;
    protected HandleSide side;
    private Runnable longPressTask;
    private boolean visible;
    private boolean dragging;
    /**
     * -1 means no limit. Limits apply to position, not to the inner edge.
     */
    private int maxPosition = -1;
    private int minPosition = -1;
    private View.OnLongClickListener longClickListener;
    private boolean enabled;
    private Handler handler = new Handler();

    public TrimHandleBase(HandleSide handleSide, int i, int i2, float f, float f2) {
        side = handleSide;
        width = i;
        height = i2;
        position = f;
        top = f2;
        dragging = false;
        visible = true;
        enabled = true;
        longPressTask = new Runnable() {
            public void run() {
                // Fires only while the handle is still enabled, dragging and touched.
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
     * x is the inner edge: a right handle starts there, and a left or center handle ends there.
     */
    public void setHandlePosition(float f) {
        if (this.side == HandleSide.RIGHT) {
            this.position = f;
        } else {
            this.position = f - ((float) this.width);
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

    public float getOffsetX(float f) {
        return f + (this.side == HandleSide.RIGHT ? this.position : this.position + ((float) this.width));
    }

    public void setEnabled(boolean z) {
        this.enabled = z;
    }

    public void setActive(boolean z) {
        this.touched = z;
        if (!this.touched) {
            cancelLongPress();
        }
    }

    /**
     * Clamps to the limits and cancels a pending long press after moving more than moveSlop from
     * the press point. Returns false when clamping left the position unchanged.
     */
    public boolean moveBy(float f) {
        float f2 = this.position;
        this.position += f;
        if (this.minPosition != -1 && this.position < ((float) this.minPosition)) {
            this.position = (float) this.minPosition;
        }
        if (this.maxPosition != -1 && this.position > ((float) this.maxPosition)) {
            this.position = (float) this.maxPosition;
        }
        if (((float) moveSlop) < Math.abs(this.pressDownX - this.position)) {
            cancelLongPress();
        }
        if (this.position != f2) {
            return true;
        }
        return false;
    }

    /**
     * Hit box is padded by touchPad on all sides. Returns -1 on a miss, otherwise the distance to
     * the left edge, and arms a 1000 ms long press if a listener is set.
     */
    public float touchDistance(float f, float f2) {
        if (this.visible && f > this.position - ((float) touchPad) && f < ((float) this.width) + this.position + ((float) touchPad) && f2 > this.top - ((float) touchPad) && f2 < ((float) this.height) + this.top + ((float) touchPad)) {
            this.pressDownX = this.position;
            if (this.longClickListener != null) {
                this.handler.postDelayed(this.longPressTask, 1000);
            }
            return Math.abs(f - this.position);
        }
        return -1;
    }

    public void setDragging(boolean z) {
        this.dragging = z;
        if (!z) {
            cancelLongPress();
        }
    }

    public void setVisible(boolean z) {
        this.visible = z;
    }

    public void setBounds(int i, int i2) {
        this.minPosition = i;
        this.maxPosition = i2;
    }

    public void setPositionClamped(float f) {
        if (this.minPosition != -1 && f < ((float) this.minPosition)) {
            f = (float) this.minPosition;
        }
        if (this.maxPosition != -1 && f > ((float) this.maxPosition)) {
            f = (float) this.maxPosition;
        }
        this.position = f;
    }

    public enum HandleSide {
        LEFT,
        RIGHT,
        CENTER
    }
}
