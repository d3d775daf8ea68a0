/*
 * A frame that wraps a thumbnail list and turns its scroll position into a percentage from 0 to
 * 100 for a seek listener. Touch events set dragging or seekPending and are filtered by vertical
 * zone and play mode. Each draw pass then sends a throttled notification while dragging, or one
 * final notification after release, once the scroller has stopped. Touch handling and the
 * drag-time notification share one lock. After the children are drawn, marker lines and icons are
 * painted over the thumbnail cells at fractional item positions, and queued tasks are posted one
 * per frame while idle.
 */
package com.pribelio.app.ui.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.adapter.ThumbnailTagHolder;

import java.util.LinkedList;
import java.util.Queue;

import unnamed.BitmapUtils;
import unnamed.BubbleManager;
import unnamed.DensityUtil;
import unnamed.ErrorReporter;
import unnamed.Logger;

@Deprecated
public class VideoTimelineListView extends FrameLayout {

    private ThumbnailHorizontalListView thumbnailList;

    /**
     * Kept on the 0–100 scale, whereas scrollToPercentage takes a 0–1 fraction and multiplies it
     * by 100.
     */
    private float lastNotifiedPercentage;

    private BubbleManager timelineData;

    private Paint linePaint;

    private Bitmap instagramBitmap;
    private Bitmap snapchatBitmap;

    private int markerY;
    private int markerTop;
    private int timelineHeight;

    private OnSeekPercentListener seekListener;
    private int itemWidth;
    private int videoDuration;

    /**
     * Set on up or cancel so that a later draw pass, once scrolling has stopped, sends the final
     * position. It is cleared only when a notification goes out or a new touch begins.
     */
    private volatile boolean seekPending;

    private boolean dragging;
    private boolean drawMarkers;
    /**
     * A one-shot flag: dispatchDraw invalidates the adapter data once scrolling has finished and
     * then clears it.
     */
    private boolean invalidateData;

    /**
     * The time of the last drag notification, or of the last frame whose change was too small. It
     * enforces the 350 ms gap between notifications.
     */
    private long lastUpdateTime;

    /**
     * While true, shouldNotify suppresses notifications. A horizontal move beyond 10 px switches
     * it off.
     */
    private volatile boolean playMode;

    /**
     * A reused buffer for getLocationInWindow, so drawing markers does not allocate.
     */
    private int[] location = new int[2];


    public static interface OnSeekPercentListener {

        public void onSeekPercentChanged(float seekPercent);
    }

    /**
     * Touches are passed to the list only above 1.5 times this height (60 dp) or as part of a
     * gesture that started there.
     */
    private int topZone = DensityUtil.dpToPx(40.0F);
    /**
     * Latched on a down event inside the zone, so the whole gesture is forwarded even after the
     * finger leaves the zone.
     */
    private boolean interceptingTouch;
    private boolean markerInstagramEnabled = true;
    private boolean markerSnapchatEnabled = true;

    /**
     * Reset on size change so the next layout reads the item width again.
     */
    private boolean itemWidthMeasured;
    private float touchDownX;

    /**
     * Serializes touch handling with the drag-time notification in dispatchDraw.
     */
    private final Object lock = new Object();

    /**
     * Polled once per idle frame; at most one task is posted per draw pass.
     */
    private Queue<Runnable> pendingTasks = new LinkedList<>();

    public VideoTimelineListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VideoTimelineListView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context ctx) {
        // The list fills the frame; markers are painted over it in dispatchDraw.
        thumbnailList = new ThumbnailHorizontalListView(ctx);
        thumbnailList.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(thumbnailList);
        initResources();
    }

    public void setVideoDuration(int duration) {
        videoDuration = duration;
    }

    public void setOnPlayerSeekBarListener(OnSeekPercentListener seekListener) {
        this.seekListener = seekListener;
    }

    public void setPlayMode(boolean playMode) {
        this.playMode = playMode;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public int getItemCount() {
        return thumbnailList.getAdapter().getCount();
    }

    public int getCurrentX() {
        return thumbnailList.getCurrentX();
    }

    public int getMaxX() {
        return thumbnailList.getMaxX();
    }

    public void setAdapter(ListAdapter adapter) {
        thumbnailList.setAdapter(adapter);
    }

    public void setDrawMarkers(boolean drawMarkers) {
        this.drawMarkers = drawMarkers;

    }

    public void setLastNotifiedPercentage(float lastNotifiedPercentage) {
        this.lastNotifiedPercentage = lastNotifiedPercentage;
    }

    public void setInCountableWidth(int inCountableWidth) {
        thumbnailList.setInCountableWidth(inCountableWidth);
    }

    public void setMarkerInstagramEnabled(boolean markerInstagramEnabled) {
        this.markerInstagramEnabled = markerInstagramEnabled;
    }

    public void setMarkerSnapchatEnabled(boolean markerSnapchatEnabled) {
        this.markerSnapchatEnabled = markerSnapchatEnabled;
    }

    /**
     * For example, currentX 400 and maxX 800 give 50. Values above 100 are capped. A maxX of 0
     * makes the float division give Infinity (capped to 100), or NaN when currentX is also 0.
     */
    public float getPositionInPercentage() {
        float value = getCurrentX() * 100f / getMaxX();
        return value > 100 ? 100 : value;
    }

    public float getLastNotifiedPercentage() {
        return lastNotifiedPercentage;
    }

    public ListAdapter getAdapter() {
        return thumbnailList.getAdapter();
    }

    public void setInvalidateData(boolean invalidateData) {
        this.invalidateData = invalidateData;
    }

    public void setSpacingEnabled(boolean isEnabled) {
    }

    public void setFirstCellMarginLeft(int firstCellMarginLeft) {
    }

    public void setLastCellMarginRight(int lastCellMarginRight) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseBitmaps();
        seekListener = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Forces updateItemWidth to re-read the first child's width at the next layout.
        itemWidthMeasured = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateItemWidth();
    }

    private void initResources() {
        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(DensityUtil.dpToPx(1.5f));

        int iconW = DensityUtil.dpToPx(12.0F);
        // The frame height plus 19 dp; marker lines run this tall, and markerY puts the 12 dp icon
        // 2 dp above their bottom.
        timelineHeight = getResources().getDimensionPixelSize(R.dimen.edit_video_timeline_frame_height) + DensityUtil.dpToPx(19.0F);
        // Passed to drawBitmap as the left coordinate, so it is the icon's horizontal offset from
        // the marker line.
        markerTop = DensityUtil.dpToPx(5.0F);
        markerY = timelineHeight - iconW - DensityUtil.dpToPx(2.0F);

        instagramBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timeline_instagram);
        instagramBitmap = BitmapUtils.scaleBitmap(instagramBitmap, iconW, iconW, false);

        snapchatBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timeline_snapchat);
        snapchatBitmap = BitmapUtils.scaleBitmap(snapchatBitmap, iconW, iconW, false);
    }

    /**
     * percent is a 0–1 fraction: 0.25 with maxX 800 scrolls to 200 and records 25. Clearing
     * seekPending means this programmatic scroll is not reported unless a later touch sets it
     * again.
     */
    public void scrollToPercentage(float percent, int duration) {
        lastNotifiedPercentage = percent * 100;
        seekPending = false;
        int position = (int) (percent * getMaxX());
        thumbnailList.scrollTo(position, duration);
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Exceptions from drawing the children are reported and logged instead of propagating, so
        // the notification logic and markers below still run.
        try {
            super.dispatchDraw(canvas);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, VideoTimelineListView.class.getSimpleName());

            Logger.error(e);
        }

        // Notifications wait until the scroller has finished, so a fling or animated scroll is
        // reported only where it stops.
        if (isScrollFinished()) {
            if (dragging) {
                // The minimum change in percentage points: a videoDuration of 30000 gives 300 /
                // 30000 * 100 = 1. A duration of 0 gives Infinity, so nothing passes.
                float minDeltaPercentage = (300f / videoDuration * 100);

                float percent = (float) getCurrentX() / getMaxX() * 100f;
                // When the change is below the minimum, the timestamp is refreshed instead, which
                // restarts the 350 ms wait.
                if (Math.abs(percent - lastNotifiedPercentage) >= minDeltaPercentage) {
                    // If less than 350 ms has passed, postInvalidate schedules another frame so
                    // the check runs again without new touch input.
                    if ((lastUpdateTime + 350) <= System.currentTimeMillis()) {
                        synchronized (lock) {
                            notifySeekChanged();
                        }
                        lastUpdateTime = System.currentTimeMillis();
                    } else postInvalidate();
                } else lastUpdateTime = System.currentTimeMillis();

            } else if (seekPending) {
                // notifySeekChanged clears seekPending only when it actually notifies; otherwise
                // the final report is retried on each later draw.
                notifySeekChanged();
            }
            if (invalidateData && getAdapter() instanceof BaseAdapter) {
                ((BaseAdapter) getAdapter()).notifyDataSetInvalidated();
                invalidateData = false;
            }
        }

        // Drawn after the children so the markers sit on top of the thumbnails.
        drawMarkers(canvas);

        // Pending tasks run only when the user is not touching and no scroll is animating, one per
        // frame.
        if (!dragging && isScrollFinished()) {
            Runnable r = pendingTasks.poll();
            if (r != null) {
                post(r);
            }
        }

    }

    private void drawMarkers(Canvas canvas) {
        // Requires the flag, marker data, and a maxX other than Integer.MAX_VALUE. Each marker is
        // also gated by its own enabled flag.
        if (drawMarkers && timelineData != null && getMaxX() != Integer.MAX_VALUE) {
            if (markerInstagramEnabled)
                drawMarker(canvas, instagramBitmap, timelineData.getInstagramPosition());
            if (markerSnapchatEnabled)
                drawMarker(canvas, snapchatBitmap, timelineData.getSnapchatPosition());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean res;
        synchronized (lock) {
            // Under the same lock as the drag-time notification, so the dragging and seekPending
            // flags are not changed while a notification is being sent.
            res = handleTouchEvent(ev);
        }
        // Each touch event schedules a draw, which is where dispatchDraw runs the notification
        // logic.
        postInvalidate();
        return res;
    }

    private boolean handleTouchEvent(MotionEvent ev) {
        // Up or cancel ends the drag and asks for a final report; every other action, including
        // one outside the zone, counts as dragging.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            seekPending = true;
            dragging = false;
        } else {
            dragging = true;
            seekPending = false;
        }
        // In play mode, a move past the slop leaves play mode, reports at once and forwards the
        // event; otherwise handling falls through to the zone filter.
        if (playMode) if (checkPlaySeek(ev)) return super.dispatchTouchEvent(ev);
            /*
            Only touches in the upper zone, or a gesture that started there, reach the list
            */
        if ((ev.getY() < (1.5 * topZone)) || interceptingTouch) {
            // Only a down event inside the zone starts forwarding; a move that enters the zone
            // mid-gesture is still swallowed.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) interceptingTouch = true;
            if (interceptingTouch) {
                // The latch is released on the gesture's last event, which is still forwarded so
                // the list sees its up or cancel.
                if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) interceptingTouch = false;
                return super.dispatchTouchEvent(ev);
            }
        }
        // Events outside the zone that are not part of a latched gesture are consumed without
        // reaching the list, so it does not scroll from them.
        return true;
    }

    private boolean checkPlaySeek(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = ev.getX();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && isMovedBeyondSlop(ev.getX())) {
            playMode = false;
            // Reported directly, bypassing shouldNotify and leaving lastNotifiedPercentage
            // unchanged.
            float percentage = (float) getCurrentX() / getMaxX() * 100f;
            // Aborting the animation makes the list stay at the position just reported.
            stopScroll();
            if (seekListener != null) seekListener.onSeekPercentChanged(percentage);
            return true;
        }
        return false;
    }

    private boolean isMovedBeyondSlop(float x) {
        // The slop is 10 px measured from the down position. The playMode check makes it false
        // once play mode has ended.
        return (playMode && Math.abs(x - touchDownX) > 10.0f);
    }

    private void stopScroll() {
        thumbnailList.getScroller().abortAnimation();
    }

    /**
     * bubbleData is a fractional item index, and -1 means no marker. With first visible position
     * 4, three children and bubbleData 5.5, cellOffset is 1.5, child 1 is used, and x = half its
     * width plus its window x minus this view's window x.
     */
    public void drawMarker(Canvas canvas, Bitmap markerBitmap, float bubbleData) {
        View child = thumbnailList.getChildAt(0);
        if (child == null) return;
        int firstPosition = getViewPosition(child);

        if (firstPosition <= bubbleData && bubbleData < (firstPosition + thumbnailList.getChildCount()) && bubbleData != -1) {
            float cellOffset = bubbleData - firstPosition;
            child = thumbnailList.getChildAt((int) cellOffset);

            /* correcting position */
            getLocationInWindow(location);
            int selfX = location[0];
            // The shared buffer is overwritten here, which is why this view's x was copied to
            // selfX first.
            child.getLocationInWindow(location);

            canvas.save();
            float translateX = child.getWidth() * (cellOffset - (int) cellOffset) + location[0] - selfX;
            canvas.translate(translateX, 0);
            canvas.drawLine(0, 0, 0, timelineHeight, linePaint);
            canvas.drawBitmap(markerBitmap, markerTop, markerY, null);
            canvas.restore();
        }
    }

    private int getViewPosition(View child) {
        // Each list child must carry a ThumbnailTag; any other tag makes the cast throw.
        final ThumbnailTagHolder.ThumbnailTag tag = (ThumbnailTagHolder.ThumbnailTag) child.getTag();
        int firstPosition = tag.getPosition();
        return firstPosition;
    }

    private boolean isScrollFinished() {
        return thumbnailList.getScroller().isFinished();
    }

    private boolean shouldNotify(float newPercentage) {
        // Changes of 0.05 percentage points or less are ignored, and play mode suppresses every
        // notification.
        return (!playMode && Math.abs(newPercentage - lastNotifiedPercentage) > 0.05);
    }

    private void notifySeekChanged() {
        // These guards keep the division below from running on an empty list, an unmeasured view,
        // no duration or a zero maxX.
        if (getAdapter() != null && getAdapter().getCount() != 0 && getWidth() != 0 && videoDuration > 0 && getMaxX() > 0) {
            float percentage = (float) getCurrentX() / getMaxX() * 100f;
            if (shouldNotify(percentage) && seekListener != null) {
                lastNotifiedPercentage = percentage;
                seekPending = false;
                seekListener.onSeekPercentChanged(percentage);
            }
        }
    }

    private void updateItemWidth() {
        if (!itemWidthMeasured && thumbnailList.getChildCount() > 0) {
            // Taken from the first child only once, until the next size change resets the flag.
            itemWidth = thumbnailList.getChildAt(0).getWidth();
            itemWidthMeasured = true;
        }
    }

    private void releaseBitmaps() {
        // Each reference is nulled after recycling, so a second call does nothing.
        if (instagramBitmap != null && !instagramBitmap.isRecycled()) {
            instagramBitmap.recycle();
            instagramBitmap = null;
        }
        if (snapchatBitmap != null && !snapchatBitmap.isRecycled()) {
            snapchatBitmap.recycle();
            snapchatBitmap = null;
        }
    }
}
