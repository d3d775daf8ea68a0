/*
 * Draws a horizontally scrollable bar waveform from an array of sample heights, with two trim
 * handles and a playback pointer on top, and turns touch gestures into handle drags, pointer seeks
 * or track scrolling. Each drag, seek or scroll is reported to a Listener. setup must run after
 * the view is measured and before drawing or touch, because it reads the measured size and creates
 * the handles and pointer that the other methods use. Handle and pointer positions are kept in
 * track pixels, which equal a sample index times sampleSpacing. They are mapped to the screen by
 * adding barStartX and subtracting scrollOffset, and to fractions by dividing by trackWidth.
 */
package com.pribelio.app.ui.trimmusic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.common.widget.trimtimeline.ShortTrimHandleButton;
import com.pribelio.app.ui.common.widget.trimtimeline.TrimHandleBase;
import com.pribelio.app.ui.common.widget.trimtimeline.TrimPointer;

import unnamed.DensityUtil;

public class TrimAudioWaveView extends View {

    /**
     * Picks which handles are shown and how the track scrolls: FROM_START uses only the left
     * handle, FROM_END only the right, and CENTER shows both plus a draggable pointer and never
     * auto-scrolls.
     */
    public enum TrimMode {
        FROM_START, FROM_END, CENTER
    }

    /**
     * Bar heights for the waveform; each value is multiplied by waveHeight, so values between 0
     * and 1 fill the wave area. While this is null, drawing and seeking do nothing.
     */
    private float[] samples;

    private ShortTrimHandleButton leftHandle;
    private ShortTrimHandleButton rightHandle;
    private TrimPointer pointer;

    /**
     * Width of the drawable strip between the two horizontal paddings, in pixels; it is also the
     * width of the scroll window over the track.
     */
    private int visibleWidth;
    private int waveHeight;
    private int baseY;
    private int barStartX;
    private int barEndX;
    /**
     * Full length of the waveform in track pixels, samples.length * sampleSpacing. For example,
     * 500 samples with a 12 px spacing give 6000.
     */
    private int trackWidth;
    /**
     * Track pixel shown at the left edge of the strip; scrollTo keeps it between 0 and trackWidth
     * - visibleWidth.
     */
    private float scrollOffset;
    Listener listener;
    private TrimMode trimMode;
    /**
     * touchDownX and touchDownScroll anchor the scroll gesture; dragTrim resets them whenever a
     * handle moves, so a later scroll starts from where the handle stopped.
     */
    private float touchDownX;
    private float touchDownScroll;
    /**
     * Finger x from the previous touch event, used to turn each move into a per-event delta.
     */
    private float lastTouchX;

    private final int horizontalPadding = DensityUtil.dpToPx(10.0F);
    private final int strokeWidth = DensityUtil.dpToPx(2.0F);
    private final int barGap = DensityUtil.dpToPx(2.0F);
    /**
     * Distance between neighbouring bars: one stroke plus one gap.
     */
    private final int sampleSpacing = strokeWidth + barGap;

    private Paint normalPaint;
    private Paint selectedPaint;

    public TrimAudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TrimAudioWaveView(Context context) {
        super(context);
        initPaints();
    }

    private boolean hasSamples() {
        return samples != null;
    }

    private void initPaints() {
        normalPaint = new Paint();
        normalPaint.setStrokeWidth(strokeWidth);
        normalPaint.setStyle(Paint.Style.STROKE);
        normalPaint.setColor(getResources().getColor(R.color.graph_color));

        selectedPaint = new Paint();
        selectedPaint.setStrokeWidth(strokeWidth);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setColor(getResources().getColor(R.color.color_primary));

        samples = null;
        listener = null;
    }

    /**
     * Converts a track-pixel position to a fraction of the whole track. For example, 3000 on a
     * 6000 px track gives 0.5.
     */
    private float toFraction(float px) {
        return px / trackWidth;
    }

    /**
     * Scrolls so that the handle the mode trims with is on screen. In FROM_START the left handle
     * is placed at the window's left edge; in other modes the right handle is placed at its right
     * edge. A handle within the first window width sets the scroll to 0.
     */
    private void scrollToHandle() {
        TrimHandleBase targetHandle;

        switch (trimMode) {
            case FROM_START:
                targetHandle = leftHandle;
                break;
            default:
                targetHandle = rightHandle;
        }

        if (targetHandle.getPosition() <= visibleWidth) {
            scrollTo(0);
        } else if (targetHandle.getPosition() > trackWidth - visibleWidth) {
            scrollTo(trimMode == TrimMode.FROM_START ? targetHandle.getPosition() : rightHandle.getPosition() - visibleWidth);
        } else {
            scrollTo(trimMode == TrimMode.FROM_START ? targetHandle.getPosition() : rightHandle.getPosition() - visibleWidth);
        }
    }

    /**
     * Ends a gesture. If a handle was being dragged, the listener is told whether it was the left
     * one before every dragging flag is cleared.
     */
    private void onTouchReleased() {
        if (leftHandle.isDragging() || rightHandle.isDragging()) {
            listener.onHandleSelectionChanged(leftHandle.isDragging());
        }

        leftHandle.setDragging(false);
        rightHandle.setDragging(false);
        pointer.setDragging(false);
    }

    /**
     * Sizes the layout and builds the handles and pointer from the measured width and height.
     * start and end are fractions of the track length. setSamples runs first because both handle
     * bounds and their starting positions depend on the trackWidth it computes.
     */
    public void setup(float[] samples, TrimMode mode, float start, float end) {
        setSamples(samples);

        int handleOffsetY = DensityUtil.dpToPx(4.0F);
        // CENTER mode leaves a 10 dp margin above and below the wave, other modes 8 dp. waveHeight
        // is the height minus both margins, and baseY is the bottom line the bars grow up from.
        int topOffsetY = DensityUtil.dpToPx(mode == TrimMode.CENTER ? 10.0F : 8.0F);
        int handleTopY = handleOffsetY + topOffsetY;

        barStartX = horizontalPadding;
        barEndX = getMeasuredWidth() - horizontalPadding;
        visibleWidth = barEndX - barStartX;

        waveHeight = getMeasuredHeight() - 2 * topOffsetY;
        baseY = waveHeight + topOffsetY;

        leftHandle = new ShortTrimHandleButton(TrimHandleBase.HandleSide.CENTER, getResources().getDimensionPixelSize(R.dimen.trim_tools_handler_width), baseY, 0, handleTopY);
        leftHandle.setBounds(0, trackWidth);
        leftHandle.setVisible(mode == TrimMode.CENTER || mode == TrimMode.FROM_START);

        // In CENTER mode the right handle is a RIGHT-side handle that spans only the wave area, so
        // the two handles can be told apart; otherwise it matches the left handle's shape.
        rightHandle = new ShortTrimHandleButton(mode == TrimMode.CENTER ? TrimHandleBase.HandleSide.RIGHT : TrimHandleBase.HandleSide.CENTER, getResources().getDimensionPixelSize(R.dimen.trim_tools_handler_width), mode == TrimMode.CENTER ? waveHeight : baseY, 0, mode == TrimMode.CENTER ? topOffsetY : handleTopY);
        rightHandle.setBounds(0, trackWidth);
        rightHandle.setVisible(mode == TrimMode.CENTER || mode == TrimMode.FROM_END);

        pointer = new TrimPointer();
        pointer.setBounds(topOffsetY, baseY);
        pointer.setVisible(true);
        // The pointer is always drawn, but it can be dragged only in CENTER mode.
        pointer.setEnabled(mode == TrimMode.CENTER);

        trimMode = mode;
        leftHandle.setPositionClamped(start * trackWidth);
        rightHandle.setPositionClamped(end * trackWidth);

        if(mode != TrimMode.CENTER) {
            scrollToHandle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (samples == null) {
            return;
        }

        // Starts at the first sample at or after the scroll offset. For example, with scrollOffset
        // 250 and spacing 12, i starts at 20 (x 240), which the check below skips, so drawing
        // begins at 21 (x 252).
        for (int i = (int) (scrollOffset / sampleSpacing); i < samples.length; i++) {
            int sampleX = i * sampleSpacing;

            if (sampleX > scrollOffset + visibleWidth) {
                break;
            } else if (sampleX >= scrollOffset) {
                float sampleHeight = waveHeight * samples[i];
                // Bars between the two handles, ends included, are drawn in the selected colour;
                // all others use the normal colour.
                if (sampleX >= leftHandle.getPosition() && sampleX <= rightHandle.getPosition()) {
                    drawBar(canvas, horizontalPadding + sampleX - scrollOffset, baseY, baseY - sampleHeight, selectedPaint);
                } else {
                    drawBar(canvas, horizontalPadding + sampleX - scrollOffset, baseY, baseY - sampleHeight, normalPaint);
                }
            }
        }

        if (pointer.getPosition() >= scrollOffset && pointer.getPosition() <= scrollOffset + visibleWidth) {
            pointer.drawPointerAt(canvas, barStartX + pointer.getPosition() - scrollOffset);
        }

        // The handle the mode trims with is drawn last so it stays on top where the two overlap.
        if (trimMode == TrimMode.FROM_START) {
            drawRightHandle(canvas);
            drawLeftHandle(canvas);
        } else {
            drawLeftHandle(canvas);
            drawRightHandle(canvas);
        }
    }

    private void drawRightHandle(Canvas canvas) {
        if (rightHandle.getPosition() >= scrollOffset && rightHandle.getPosition() <= scrollOffset + visibleWidth) {
            rightHandle.drawHandle(canvas, barStartX + rightHandle.getPosition() - scrollOffset);
        }
    }

    private void drawLeftHandle(Canvas canvas) {
        if (leftHandle.getPosition() >= scrollOffset && leftHandle.getPosition() <= scrollOffset + visibleWidth) {
            leftHandle.drawHandle(canvas, barStartX + leftHandle.getPosition() - scrollOffset);
        }
    }

    /**
     * Repaints a full-height strip around the pointer, from two bar spacings to its left to one
     * spacing to its right, instead of the whole view.
     */
    private void invalidatePointerArea() {
        invalidate((int) (barStartX + pointer.getPosition() - scrollOffset - 2 * sampleSpacing), 0, (int) (barStartX + pointer.getPosition() - scrollOffset + sampleSpacing), getMeasuredHeight());
    }

    private void drawBar(Canvas canvas, float x, float startY, float endY, Paint paint) {
        canvas.drawLine(x, startY, x, endY, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored until setup has created the handles and pointer. After that, the
        // code calls the listener without a null check, so one must be set.
        if (leftHandle == null || rightHandle == null || pointer == null) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Converts the screen x to track pixels. touchDistance returns -1 when the touch
                // misses a target, so only targets that were hit take part in the comparison.
                float xAdjusted = scrollOffset + event.getX() - barStartX;
                float distanceToLeft = leftHandle.touchDistance(xAdjusted, event.getY());
                float distanceToRight = rightHandle.touchDistance(xAdjusted, event.getY());
                float distanceToPointer = pointer.touchDistance(xAdjusted, event.getY());

                // When several targets are hit, the closest wins. The left handle wins ties with
                // the right, and both handles win ties with the pointer.
                if (distanceToLeft != -1 && (distanceToRight == -1 || distanceToLeft <= distanceToRight)) {
                    leftHandle.setDragging(true);
                    leftHandle.setActive(true);
                    rightHandle.setActive(false);
                } else if (distanceToRight != -1 && (distanceToLeft == -1 || distanceToRight <= distanceToLeft)) {
                    rightHandle.setDragging(true);
                    rightHandle.setActive(true);
                    leftHandle.setActive(false);
                } else if (distanceToPointer != -1 && (distanceToLeft == -1 || distanceToPointer <= distanceToLeft) && (distanceToRight == -1 || distanceToPointer <= distanceToRight)) {
                    pointer.setDragging(true);
                } else {
                    // Touch away from handles and pointer: jump the pointer to the touch
                    pointer.setDragging(true);
                    leftHandle.setActive(false);
                    rightHandle.setActive(false);
                    seekPointerToFraction(toFraction(xAdjusted));
                    listener.onPointerMoved(toFraction(pointer.getPosition()));
                }

                listener.onTouchDown(event.getX());
                lastTouchX = touchDownX = event.getX();
                touchDownScroll = scrollOffset;
                listener.onValuesChanged();
                return true;

            case MotionEvent.ACTION_UP:
                onTouchReleased();
                listener.onValuesChanged();
                break;

            case MotionEvent.ACTION_MOVE:
                dragTrim(event);
                listener.onValuesChanged();
                break;
        }

        return true;
    }

    // Clamps the offset to the scrollable range; returns -1 if the offset did not change.
    private float scrollTo(float offset) {
        if (!hasSamples()) {
            return -1;
        }

        // A track shorter than the window cannot scroll, so the only valid offset is 0.
        int max = trackWidth >= visibleWidth ? (trackWidth - visibleWidth) : 0;

        // For example, with trackWidth 6000 and visibleWidth 1000 the maximum is 5000. An offset
        // of 5200 sets 5000 and returns it, and a second call with 5200 returns -1. An offset
        // equal to the maximum also goes through the clamping branch.
        if ((offset >= 0) && (offset < max)) {
            scrollOffset = offset;
        } else if (offset < 0) {
            if (scrollOffset == 0) {
                return -1;
            }
            scrollOffset = 0;
        } else {
            if (scrollOffset == max) {
                return -1;
            }
            scrollOffset = max;
        }

        return scrollOffset;
    }

    // Moves the dragged handle or pointer; otherwise scrolls the track along with the trimmed handle.
    private boolean dragTrim(MotionEvent event) {
        float currentX = event.getX();
        // Movement is measured from the previous event, not from touch-down, so handles and
        // pointer move incrementally.
        float dx = currentX - lastTouchX;
        lastTouchX = currentX;

        if (leftHandle.isEnabled() && leftHandle.isShown() && leftHandle.isDragging()) {
            float moveX = leftHandle.getOffsetX(dx);
            // A handle move is applied only if its new position, from getOffsetX, stays on its own
            // side of the other handle and inside the visible window.
            boolean movingRight = moveX >= scrollOffset && moveX <= scrollOffset + visibleWidth;

            if ((moveX < rightHandle.getPositionX() && movingRight)) {
                leftHandle.moveBy(dx);
                listener.onLeftHandleMoved(toFraction(leftHandle.getPositionX()));
                touchDownScroll = scrollOffset;
                touchDownX = event.getX();
                return true;
            }

            // If the new position is inside the window but would cross the other handle, dragging
            // stops. If it leaves the window, dragging continues and the code falls through to
            // scroll the track.
            leftHandle.setDragging(!movingRight);

        } else if (rightHandle.isEnabled() && rightHandle.isShown() && rightHandle.isDragging()) {
            float moveX = rightHandle.getOffsetX(dx);
            boolean movingLeft = moveX >= scrollOffset && moveX <= scrollOffset + visibleWidth;

            if ((moveX > leftHandle.getPositionX() && movingLeft)) {
                rightHandle.moveBy(dx);
                listener.onRightHandleMoved(toFraction(rightHandle.getPositionX()));
                touchDownScroll = scrollOffset;
                touchDownX = event.getX();
                return true;
            }

            rightHandle.setDragging(!movingLeft);

        } else if (pointer.isEnabled() && pointer.isDragging()) {
            pointer.setVisible(true);
            // The pointer's motion is limited to the range 0 to trackWidth, and its new fraction
            // is reported right away.
            pointer.movePosition(dx, 0, trackWidth);
            listener.onPointerMoved(toFraction(pointer.getPosition()));
            return true;
        }

        // The scroll offset the finger implies since the last anchor. For example, anchor scroll
        // 100 and anchor x 400 with the finger now at 350 give 150.
        float dragFactor = touchDownScroll + touchDownX - event.getX();

        // Scrolling happens only in FROM_START or FROM_END mode, and only while shifting the
        // trimming handle by the scroll change would keep it on its side of the other handle. In
        // CENTER mode a drag that is not on a handle or the pointer does nothing.
        if ((trimMode == TrimMode.FROM_START && (leftHandle.getPosition() + dragFactor - scrollOffset < rightHandle.getPositionX())) || (trimMode == TrimMode.FROM_END && (rightHandle.getPosition() + dragFactor - scrollOffset > leftHandle.getPositionX()))) {

            float oldScroll = scrollOffset;
            float proceedScroll = scrollTo(Math.round(dragFactor));

            // The trimming handle is moved by the scroll change that actually happened, so it
            // keeps its place on screen. In the example above, scrolling from 100 to 150 moves it
            // 50 px further along the track.
            if (proceedScroll != -1) {
                if (trimMode == TrimMode.FROM_START) {
                    leftHandle.setPositionClamped(scrollOffset + leftHandle.getPosition() - oldScroll);
                } else {
                    rightHandle.setPositionClamped(scrollOffset + rightHandle.getPosition() - oldScroll);
                }
                listener.onScrolledByTouch(event.getX());
            }
        }

        return false;
    }

    public float seekPointerToFraction(double frac) {
        if (!hasSamples()) {
            return -1;
        }

        // Fractions outside 0 to 1 return -1. For example, 0.5 with 500 samples seeks to sample
        // 250, which is pixel 3000 at a 12 px spacing. A fraction of 1.0 gives index 500, which is
        // out of range and ends on the last sample.
        return frac < 0.0 || frac > 1.0 ? -1 : seekPointerToSample((int) (samples.length * frac));
    }

    private float seekPointerToSample(int position) {
        if (!hasSamples()) {
            return -1;
        }

        // Indexes outside the array are moved to the nearest end, so the pointer always sits on an
        // existing bar.
        if (position >= 0 && position < samples.length) {
            pointer.setPosition(position * sampleSpacing);
        } else if (position < 0) {
            pointer.setPosition(0);
        } else {
            pointer.setPosition((samples.length - 1) * sampleSpacing);
        }

        return pointer.getPosition();
    }

    // Returns 0 if the pointer moved forward, -1 otherwise.
    public int seekPointerIfMoved(double frac) {
        if (!hasSamples()) {
            return -1;
        }

        if (frac < 0.0 || frac > 1.0) {
            return -1;
        }

        // The pointer is moved in every case, but only forward movement triggers the partial
        // repaint and a return of 0. Moving backward or staying put returns -1 without repainting.
        int target = (int) (samples.length * frac);
        float p = pointer.getPosition();
        seekPointerToSample(target);

        if (p >= pointer.getPosition()) {
            return -1;
        }

        invalidatePointerArea();
        return 0;
    }

    public void seekToFraction(double frac) {
        if (!hasSamples()) {
            return;
        }

        if (frac < 0.0 || frac > 1.0) {
            return;
        }

        int target = (int) (samples.length * frac);
        seekPointerToSample(target);
        invalidatePointerArea();
    }

    public ShortTrimHandleButton getHandleBtnLeft() {
        return leftHandle;
    }

    public ShortTrimHandleButton getHandleBtnRight() {
        return rightHandle;
    }

    /**
     * Both fractions divide track pixels by trackWidth, so they are only meaningful after setup.
     */
    public float getLeftHandlePosInPercents() {
        return leftHandle.getPosition() / trackWidth;
    }

    public float getRightHandlePosInPercents() {
        return rightHandle.getPosition() / trackWidth;
    }

    /**
     * Counts how many bars fit across the padded width. For example, a width of 1080 with 30 px
     * padding and 12 px spacing gives 1020 / 12 = 85.
     */
    public int getSampleCountPerWidth() {
        return (getMeasuredWidth() - 2 * horizontalPadding) / sampleSpacing;
    }

    public void setLeftHandleSelectable(boolean isSelectable) {
        leftHandle.setEnabled(isSelectable);
    }

    public void setRightHandleSelectable(boolean isSelectable) {
        rightHandle.setEnabled(isSelectable);
    }

    public boolean isPointerActive() {
        return pointer.isDragging();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public float getLeftHandlePosX() {
        return leftHandle.getPosition();
    }

    public float getRightHandlePosX() {
        return rightHandle.getPosition();
    }

    public void setLeftHandlePosX(float posX) {
        leftHandle.setPositionClamped(posX);
    }

    public void setRightHandlePosX(float posX) {
        rightHandle.setPositionClamped(posX);
    }

    /**
     * Returns the fraction of the handle the mode trims with: the right handle for FROM_END,
     * otherwise the left. It returns -1 before samples are set.
     */
    public float getCutLinePositionOnTrackInPercents() {
        if (!hasSamples())
            return -1;

        return (trimMode == TrimMode.FROM_END) ? getRightHandlePosInPercents() : getLeftHandlePosInPercents();
    }

    public interface Listener {
        void onHandleSelectionChanged(boolean isLeftHandle);

        void onLeftHandleMoved(float fraction);

        void onRightHandleMoved(float fraction);

        void onScrolledByTouch(float position);

        void onPointerMoved(float fraction);

        void onTouchDown(float position);

        void onValuesChanged();
    }

    public void setPointerVisible(boolean isVisible) {
        // The XOR is true only when the visibility actually changes, so repeated calls with the
        // same value do not repaint.
        if (pointer.isVisible() ^ isVisible) {
            pointer.setVisible(isVisible);
            invalidate();
        }
    }

    public int getBarEndX() {
        return barEndX;
    }

    public int getBarStartX() {
        return barStartX;
    }

    public boolean isHandleMovable(float maxScrollFrac) {
        // The fraction is turned into track pixels before being passed to getOffsetX. For example,
        // 0.01 of 6000 is 60 px.
        float realDx = maxScrollFrac * trackWidth;

        return (leftHandle.isActive() && leftHandle.getOffsetX(realDx) < rightHandle.getPositionX() || (rightHandle.isEnabled() && rightHandle
                .isActive() && rightHandle.getOffsetX(realDx) < (trackWidth + realDx)));
    }

    /**
     * Replacing the samples resets the scroll to the start and recomputes trackWidth, which the
     * handle bounds and every fraction conversion depend on.
     */
    private void setSamples(float[] samples) {
        this.samples = samples;
        scrollOffset = 0;
        trackWidth = samples.length * sampleSpacing;
    }

    /**
     * Moves whichever handle is active by a fraction of the track. The left handle is tried first
     * and must stay before the right one; the right handle must be enabled and stay after the left
     * one.
     */
    public void dragNearestHandle(float scrollFraction) {
        float realDx = scrollFraction * trackWidth;

        if (leftHandle != null && leftHandle.isActive() && leftHandle.getOffsetX(realDx) < rightHandle.getPositionX()) {
            moveHandle(leftHandle, realDx);
        } else if (rightHandle != null && rightHandle.isEnabled() && rightHandle.isActive() && rightHandle.getOffsetX(realDx) > leftHandle.getPositionX()) {
            moveHandle(rightHandle, realDx);
        }
    }

    /**
     * The delta is applied with its sign reversed, which matches a scroll in the opposite
     * direction, and the result is checked against the same active and enabled rules that
     * dragNearestHandle uses.
     */
    public boolean canScrollByDelta(float dtx) {
        float realDx = dtx * trackWidth;

        if (leftHandle.isActive() && leftHandle.getOffsetX(-realDx) > -realDx) {
            return true;
        }

        return (rightHandle.isEnabled() && rightHandle.isActive() && rightHandle.getOffsetX(-realDx) > leftHandle.getPositionX());
    }

    public boolean hasHandles() {
        return leftHandle != null && rightHandle != null;
    }

    /**
     * Shared by the programmatic handle moves.
     */
    private void moveHandle(TrimHandleBase handle, float realDx) {
        boolean moved = handle.moveBy(realDx);

        // The listener and the repaint follow only when moveBy reports a change, and which handle
        // moved picks which callback fires.
        if (moved) {
            if (handle == rightHandle) {
                listener.onRightHandleMoved(toFraction(rightHandle.getPositionX()));
            } else {
                listener.onLeftHandleMoved(toFraction(leftHandle.getPositionX()));
            }

            invalidate();
        }
    }

}
