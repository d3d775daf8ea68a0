/*
 * Shows a scrollable frame strip (VideoTimelineView) with a trim overlay on top: a fixed center
 * line, two draggable handles, and dimmed areas outside the trim range. Handle positions are kept
 * in timeline content coordinates and turned into screen x as centerX + position - currentX when
 * drawing or hit-testing. Touches pick the nearest handle on down, drag it on move (auto-scrolling
 * near the edges), and report the result on up as a percentage of the timeline's maxX.
 * setupDimensions recreates the handles on every real size change, so loadFrames reapplies the
 * stored trim positions afterwards.
 */
package com.pribelio.app.ui.common.widget.trimtimeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.VideoFrame;
import com.pribelio.app.ui.common.widget.VideoTimelineView;
import com.pribelio.app.ui.editvideo.VideoTimelineAdapter;
import com.pribelio.app.video.FrameProcessor;

import java.util.List;

import unnamed.DensityUtil;
import unnamed.Logger;

public class TrimTimelineView extends FrameLayout {
    public interface TrimListener {
        void onLeftHandleChanged(float offsetX);

        void onRightHandleChanged(float offsetX);

        void onTrimRangeChanged(float startX, float endX);

        void onScrolled(float percent);
    }

    private VideoTimelineView timelineView;
    private VideoTimelineAdapter adapter;
    private FrameProcessor frameLoader;
    private List<VideoFrame> frames;

    /**
     * dimPaint shades the trimmed-out areas and linePaint draws the center line; both are created
     * in setupDimensions, so they are null until the first size change.
     */
    private Paint dimPaint, linePaint;

    private int lastWidth;
    private int lastHeight;

    private int viewWidth;
    private int verticalPadding;
    private int handleWidth;
    private int minX, maxX;
    private float startTrimPos, endTrimPos;
    private int trackHeight;
    private int bodyHeight;
    private int trackTop, trackBottom;
    /**
     * Mirror the handles' active state so that handles recreated by initHandles keep whichever
     * side was last touched; the left side starts active.
     */
    private boolean leftEnabled = true, rightEnabled = false;
    private TrimPlayheadMarker leftHandle, rightHandle;
    /**
     * lastTouchX is the raw screen x, replayed during auto-scroll; lastPosX is the same touch in
     * content coordinates, used to compute drag deltas.
     */
    private float lastTouchX, lastPosX;
    private boolean autoScrolling;

    private TrimListener trimListener;

    public TrimTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float centerX = timelineView.getMeasuredWidth() / 2f;
        canvas.drawLine(centerX, trackTop, centerX, trackBottom, linePaint);
        drawDimmedRegions(canvas, timelineView.getMeasuredWidth());
        // A handle is drawn only if its content x lies within half a width of the scroll position.
        // With currentX 500 and centerX 200, a handle at 650 is inside [300, 700] and is drawn at
        // screen x 200 + 650 - 500 = 350.
        if (leftHandle.getPositionX() >= timelineView.getCurrentX() - centerX && leftHandle.getPositionX() <= timelineView.getCurrentX() + centerX)
            leftHandle.drawHandle(canvas, centerX + leftHandle.getPositionX() - timelineView.getCurrentX());
        if (rightHandle.getPositionX() >= timelineView.getCurrentX() - centerX && rightHandle.getPositionX() <= timelineView.getCurrentX() + centerX)
            rightHandle.drawHandle(canvas, centerX + rightHandle.getPositionX() - timelineView.getCurrentX());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                // Converts the touch into content coordinates, and always stores it as the base
                // for later move deltas, even when no handle is hit.
                lastPosX = timelineView.getCurrentX() + ev.getX() - (getMeasuredWidth() / 2);

                float leftTouchDistance = leftHandle.touchDistance(lastPosX, ev.getY());
                float rightTouchDistance = rightHandle.touchDistance(lastPosX, ev.getY());

                // touchDistance returns -1 for a miss; when both handles are hit the closer one
                // wins and a tie goes to the left. Returning true keeps the down from reaching the
                // timeline, so it does not start scrolling.
                if (leftTouchDistance != -1 && (rightTouchDistance==-1 || leftTouchDistance <= rightTouchDistance)) {
                    leftHandle.setDragging(true);
                    setHandleEnabled(leftHandle, true);
                    setHandleEnabled(rightHandle, false);
                    return true;
                } else if (rightTouchDistance != -1 && (leftTouchDistance==-1 || rightTouchDistance <= leftTouchDistance) ) {
                    rightHandle.setDragging(true);
                    setHandleEnabled(rightHandle, true);
                    setHandleEnabled(leftHandle, false);
                    return true;
                }
                break;
            } case MotionEvent.ACTION_UP: {
                // The listener is called here without a null check, so it must be set before
                // handles can be dragged.
                if (leftHandle.isDragging() || rightHandle.isDragging()) {
                    Logger.debug("start trim " + leftHandle.getPositionX() + "; end trim " + rightHandle.getPositionX());
                    if (!timelineView.isScrollIdle()) timelineView.stopScrolling();
                    // The moved handle is reported first, then the full range, both as percentages
                    // of maxX.
                    if (leftHandle.isDragging())
                        trimListener.onLeftHandleChanged(getHandlePercent(leftHandle));
                    else
                        trimListener.onRightHandleChanged(getHandlePercent(rightHandle));

                    trimListener.onTrimRangeChanged(getHandlePercent(leftHandle), getHandlePercent(rightHandle));
                    invalidate();
                    leftHandle.setDragging(false);
                    rightHandle.setDragging(false);
                    return true;
                }
                break;
            } case MotionEvent.ACTION_MOVE: {
                // null means no handle moved and the event goes on to the timeline; false means a
                // handle consumed the move and the timeline gets nothing.
                Boolean result = handleTouchMove(ev.getX());
                if (result != null) return result;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Converts the left handle's content x into a frame cell index through the timeline.
     */
    public float getLeftHandleFramePosition() {
        return timelineView.toCellIndex(leftHandle.getPositionX());
    }

    public float getLeftHandlePosition() {
        return leftHandle.getPositionX();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (leftHandle != null) leftHandle.release();
        if (rightHandle != null) rightHandle.release();
        if (frameLoader != null) {
            frameLoader.release();
            frameLoader = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips the rebuild when the size is unchanged. The first layout always rebuilds because
        // the stored size starts at 0.
        if (lastWidth != getWidth() || getHeight() != lastHeight)
            setupDimensions(getWidth(), getHeight());
        lastWidth = getWidth();
        lastHeight = getHeight();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        timelineView.setAdapter(adapter);
    }

    /**
     * The value is stored as well as applied, because setupDimensions and the runnable posted by
     * loadFrames reset the handle from these fields.
     */
    public void setEndTrimPosX(float endTrimPos) {
        this.endTrimPos = endTrimPos;
        if (rightHandle != null)
            rightHandle.setHandlePosition(endTrimPos);
    }

    public void setStartTrimPosX(float startTrimPos) {
        this.startTrimPos = startTrimPos;
        if (leftHandle != null)
            leftHandle.setHandlePosition(startTrimPos);
    }

    public void setTrimViewListener(TrimListener trimListener) {
        this.trimListener = trimListener;
    }

    public void pauseFrameLoading() {
        if (frameLoader != null) frameLoader.pause();
    }

    public void resumeFrameLoading() {
        if (frameLoader != null) frameLoader.resume();
    }

    /**
     * offsetX is applied as padding at both ends of the strip, in the adapter and in the timeline
     * alike. Each loaded frame posts notifyDataSetChanged to the UI thread. The frameLoader null
     * check inside the posted runnable covers a detach that releases the loader before the
     * runnable runs.
     */
    public void loadFrames(List<VideoFrame> frames, int offsetX, boolean fetch) {
        adapter = new VideoTimelineAdapter();
        adapter.setStartMargin(offsetX);
        adapter.setEndMargin(offsetX);
        timelineView.setDrawMarkers(false);
        timelineView.setFirstCellMarginLeft(offsetX);
        timelineView.setLastCellMarginRight(offsetX);
        frameLoader = new FrameProcessor();
        frameLoader.setFrameListener(loadedFrame -> {
            post(() -> adapter.notifyDataSetChanged());
        });
        post(() -> {
            this.frames = frames;
            adapter.setFrames(this.frames);
            timelineView.setAdapter(adapter);
            if (fetch && frameLoader != null) frameLoader.loadFrames(this.frames);
            // Puts the handles back at the stored trim positions after the adapter is attached,
            // overriding the 0 and full-width defaults that setupDimensions gives them.
            if (leftHandle != null) {
                leftHandle.setHandlePosition(startTrimPos);
                rightHandle.setHandlePosition(endTrimPos);
            }
        });
    }

    public void scrollToPosition(int xPosition) {
        timelineView.scrollToX(xPosition);
    }

    private void initViews(Context context) {
        handleWidth = getResources().getDimensionPixelSize(R.dimen.trim_tools_handler_width);
        verticalPadding = DensityUtil.dpToPx(12.0f);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(0, verticalPadding, 0, verticalPadding);
        // drawTimeline is overridden to invalidate this parent, so the overlay is redrawn whenever
        // the timeline draws.
        timelineView = new VideoTimelineView(context) {
            @Override
            protected void drawTimeline(Canvas canvas) {
                // redraw the overlay (handles, dimmed regions) together with the timeline
                TrimTimelineView.this.invalidate();
            }
        };
        timelineView.setLayoutParams(params);
        timelineView.setSeekEnabled(true);
        timelineView.setOnScrollChangedListener(new VideoTimelineView.ScrollChangedListener() {
            @Override
            public void onScrolled(int position) {
                if (trimListener != null && timelineView.getMaxX() > 0) {
                    // Reports the scroll as a percentage: position 300 with maxX 1200 gives 25.
                    trimListener.onScrolled(position * 100.0f / timelineView.getMaxX());
                    if (autoScrolling) {
                        // keep the dragged handle under the finger while the timeline auto-scrolls
                        handleTouchMove(lastTouchX);
                    }
                }
            }
        });
        addView(timelineView);
    }

    private void setupDimensions(int width, int height) {
        viewWidth = width;
        minX = 0;
        maxX = width - minX;
        // minX is 0, so maxX equals the width. The track fills the height minus the top and bottom
        // padding: a 200 px height with 36 px padding gives a 128 px track from 36 to 164.
        bodyHeight = trackHeight = height - 2 * verticalPadding;
        trackTop = verticalPadding;
        trackBottom = height - verticalPadding;

        initHandles(0f, 0f);

        leftHandle.setHandlePosition(minX);
        rightHandle.setHandlePosition(maxX);

        dimPaint = new Paint();
        dimPaint.setColor(Color.BLACK);
        dimPaint.setAlpha(123);

        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setAlpha(123);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DensityUtil.dpToPx(2.5f));
    }

    private void initHandles(float leftStart, float rightStart) {
        // Handles are built at the given start x and at trackTop, with the stored active flags.
        // Callers then move them with setHandlePosition.
        leftHandle = new TrimPlayheadMarker(TrimHandleBase.HandleSide.LEFT, handleWidth, trackHeight, leftStart, trackTop);
        leftHandle.setActive(leftEnabled);
        leftHandle.refresh();
        rightHandle = new TrimPlayheadMarker(TrimHandleBase.HandleSide.RIGHT, handleWidth, trackHeight,
                rightStart, trackTop);
        rightHandle.setActive(rightEnabled);
    }

    private Boolean handleTouchMove(float x) {
        // dx is the change in content x since the last down or move. When this is replayed during
        // auto-scroll with the same lastTouchX, dx equals the scroll delta, so the handle travels
        // with the content under the finger.
        float newLastX = timelineView.getCurrentX() + x - (getMeasuredWidth()/2f);
        float dx = newLastX - lastPosX;
        lastTouchX = x;
        lastPosX = newLastX;
        autoScrolling = false;
        // The left handle may move only within [0, right handle position), so it can never reach
        // or cross the right handle.
        if (leftHandle.isEnabled() && leftHandle.isDragging() && leftHandle.getOffsetX(dx) >= 0 && leftHandle.getOffsetX(dx) < rightHandle.getPositionX()) {
            moveHandle(leftHandle, dx);
            // auto-scroll when the handle gets within 10% of either visible edge
            if (leftHandle.getPositionX() < timelineView.getCurrentX() - viewWidth / 2 + 0.1f * viewWidth) {
                autoScrolling = true;
                if (timelineView.isScrollIdle())
                    timelineView.scrollToStart();
            }
            else if (leftHandle.getPositionX() > timelineView.getCurrentX() + viewWidth / 2 - 0.1f * viewWidth) {
                autoScrolling = true;
                if (timelineView.isScrollIdle())
                    timelineView.scrollToEnd();
            }
            else if (!timelineView.isScrollIdle())
                timelineView.stopScrolling();
            return false;
        } else if (rightHandle.isEnabled() && rightHandle.isDragging() && rightHandle.getOffsetX(dx) > leftHandle.getPositionX() && rightHandle.getOffsetX(dx) <= timelineView.getMaxX()) {
            moveHandle(rightHandle, dx);
            if (rightHandle.getPositionX() < timelineView.getCurrentX() - viewWidth / 2 + 0.1f * viewWidth) {
                autoScrolling = true;
                if (timelineView.isScrollIdle())
                    timelineView.scrollToStart();
            }
            else if (rightHandle.getPositionX() > timelineView.getCurrentX() + viewWidth / 2 - 0.1f * viewWidth) {
                autoScrolling = true;
                if (timelineView.isScrollIdle())
                    timelineView.scrollToEnd();
            }
            else if (!timelineView.isScrollIdle())
                timelineView.stopScrolling();
            return false;
        } else if ((leftHandle.isEnabled() && leftHandle.isDragging()) || (rightHandle.isEnabled() && rightHandle.isDragging())) {
            if (!timelineView.isScrollIdle()) timelineView.stopScrolling();
        }
        return null;
    }

    private void moveHandle(TrimHandleBase handle, float dx) {
        // moveBy reports whether the handle actually moved; only then is the listener told and the
        // view redrawn.
        if (handle.moveBy(dx)) {
            if (handle.getSide() == TrimHandleBase.HandleSide.RIGHT)
                trimListener.onRightHandleChanged(getHandlePercent(rightHandle));
            else
                trimListener.onLeftHandleChanged(getHandlePercent(leftHandle));
            invalidate();
        }
    }

    private void setHandleEnabled(TrimHandleBase handle, boolean enabled) {
        handle.setActive(enabled);
        if (handle.getSide() == TrimHandleBase.HandleSide.RIGHT)
            rightEnabled = enabled;
        else
            leftEnabled = enabled;
    }

    private void drawDimmedRegions(Canvas canvas, float measuredWidth) {
        float centerX = measuredWidth / 2f;
        // The left shade runs from content x 0 (the start of the strip) to the left handle. The
        // right shade runs from the right handle to maxX. Both use the same content-to-screen
        // conversion as the handles.
        canvas.drawRect(centerX - timelineView.getCurrentX(),
                trackTop,
                leftHandle.getPositionX() + centerX - timelineView.getCurrentX(),
                trackBottom,
                dimPaint);
        canvas.drawRect(rightHandle.getPositionX() + centerX - timelineView.getCurrentX(),
                trackTop,
                centerX + timelineView.getMaxX() - timelineView.getCurrentX(),
                trackBottom,
                dimPaint);
    }

    private float getHandlePercent(TrimHandleBase handler) {
        // Handle content x as a percentage of maxX: a handle at 450 with maxX 1800 gives 25.
        return handler.getPositionX() * 100.0f / timelineView.getMaxX();
    }
}
