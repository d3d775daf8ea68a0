/*
 * Hosts a horizontal RecyclerView of equal-width cells and draws marker lines, bubble drawables or
 * an audio waveform over it, so the scroll offset acts as a playhead that is reported as a
 * percentage seek. The scroll listener adds each dx to scrollX, and updateScrollLimits sets
 * totalWidth to itemWidth times the item count; the two give the current percentage. Every touch
 * passes through dispatchTouchEvent under a lock shared with seek dispatch. Touches in the top
 * band, and horizontal drags in play mode, scroll the RecyclerView; lower touches select, drag and
 * drop bubbles, whose places are stored on each TimelineItem as fractional cell indexes. Drawing
 * happens in the inner RecyclerView's dispatchDraw, which calls drawTimeline after the cells are
 * drawn. An adapter must be set, and a BubbleManager is needed before setAudioMode or any bubble
 * touch.
 */
package com.pribelio.app.ui.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.AudioData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import unnamed.AudioWaveform;
import unnamed.BitmapUtils;
import unnamed.BubbleManager;
import unnamed.DensityUtil;
import unnamed.ErrorReporter;
import unnamed.Logger;
import unnamed.TimelineItem;

/**
 * A timeline view: a horizontal RecyclerView of cells with markers and bubbles drawn over it.
 */
public class VideoTimelineView extends FrameLayout {

    /* THumbnail Ruler updates events */
    private PlayerSeekListener playerSeekListener;
    /**
     * Created by the first addBubbleListener call and null until then, so every notify loop checks
     * it for null first.
     */
    private List<BubbleListener> bubbleListeners;
    private TimelinePositionListener timelinePositionListener;
    private ScrollChangedListener scrollChangedListener;

    /* Timeline view group */
    public AudioWaveform audioWaveform;
    /**
     * A TimelineRecyclerView whose dispatchDraw ends with drawTimeline, so the whole overlay is
     * drawn on the RecyclerView's canvas above its cells.
     */
    private RecyclerView recyclerView;
    /**
     * The only code that moves scrollX. It is removed on detach and registered again on attach.
     */
    private RecyclerView.OnScrollListener scrollListener;

    /* Timeline view thumbnail bubbles */
    private BubbleManager bubbleManager;
    /**
     * Each drawable gets bounds from (0,0) to bubbleWidth by bubbleHeight in initResources;
     * drawBubbleImage moves the canvas to the bubble's spot before drawing, so the bounds stay at
     * the origin.
     */
    private Drawable voiceBubble, musicBubble, soundBubble, trackBubble, textBubble;

    /* Snapchat/instagram thumbnail Resources */
    private Bitmap instagramMarker;
    private Bitmap snapchatMarker;
    /**
     * When true and the bubble manager has an audio item, only that item is drawn, as a waveform,
     * and selectBubble and deselectBubble do nothing.
     */
    private boolean audioMode;
    /**
     * Set by selectBubble when it newly selects an item. While it is true, the tap check in
     * updateBubblesOnTouchUp does not deselect selected items.
     */
    private boolean bubbleSelected;
    /**
     * Read once per frame by drawTimeline, which calls notifyDataSetChanged and then clears it.
     */
    private boolean invalidateData;
    private boolean drawMarkers;
    /**
     * Checked only by seekToPercentage; the other seek and scroll methods ignore it.
     */
    private boolean seekEnabled = true;
    /**
     * Offset of a marker bitmap from the top of its vertical line; the Y part puts the bitmap near
     * the line's bottom end.
     */
    private int markerOffsetX, markerOffsetY;
    private Paint linePaint;

    /* Bubble touch properties */
    private boolean interceptingTouch;
    /**
     * X of the last ACTION_DOWN, used as the origin for the tap, drag and move-distance
     * thresholds.
     */
    private float touchDownX;
    /**
     * X of the previous move event, so handleBubbleDrag moves a bubble by the delta since the last
     * event and not since touch down.
     */
    private float lastTouchX;
    /**
     * Time of ACTION_DOWN; isTapGesture needs release within 500 ms of it.
     */
    private long touchDownTime;

    /* Scroll positioning variables */
    private float lastNotifiedPercentage;
    /**
     * Running total of every dx given to scrollListener, used as the scroll offset in pixels.
     * scrollToEndTask is the only other writer and sets it straight to totalWidth.
     */
    private int scrollX;
    /**
     * True from any event other than UP or CANCEL until the next UP or CANCEL; drawTimeline
     * throttles seeks while it is set.
     */
    private boolean userDragging;
    /**
     * Time of the last seek sent while dragging, so drawTimeline sends at most one seek per 350
     * ms.
     */
    private long lastSeekTime;

    /* Timeline data */
    private int firstCellMarginLeft, lastCellMarginRight;
    private int bubbleWidth;
    private int bubbleHeight;
    /**
     * Pixel width of the full timeline, itemWidth times the adapter item count; it is 100 percent
     * in every percentage sum.
     */
    private int totalWidth;
    /**
     * Volatile because the seek and draw paths read it outside the lock. While set,
     * isPercentageChanged is false, so no scroll seeks go out.
     */
    private volatile boolean playMode;
    private int videoDuration;
    private int frameHeight;
    private int rulerHeight = DensityUtil.dpToPx(40);
    /**
     * Set when a touch ends; drawTimeline sends one seek once the RecyclerView is idle, so a fling
     * seeks to where it stops.
     */
    private volatile boolean pendingSeek;

    /* A lock to handle synchronization */
    private final Object lock = new Object();

    /* Adapter data */
    private boolean sizeCalculated;
    /**
     * Width of one cell without the first and last cell margins; it stays 0 until a layout with at
     * least one child.
     */
    private int itemWidth;

    /**
     * Shared buffer for getLocationInWindow in drawing and touch code; its value only holds right
     * after the call that filled it.
     */
    private int[] location = new int[2];
    private boolean markerInstagramEnabled = true, markerSnapchatEnabled = true;

    /**
     * The bubbles under the last tap. updateMultipleSelection compares the next tap's set with it
     * to spot repeated taps on the same overlapping stack.
     */
    private Set<TimelineItem> selectedBubbles = new HashSet<>();
    /**
     * Runnables held until the timeline is idle; drawTimeline posts at most one per frame.
     */
    private Queue<Runnable> postQueue = new LinkedList<>();
    /**
     * Gives the auto-scrolls in scrollToStart and scrollToEnd a constant speed.
     */
    private LinearInterpolator scrollInterpolator = new LinearInterpolator();
    private Handler handler = new Handler();
    /**
     * Posted by updateScrollLimits when scrollX passes totalWidth, for example after items are
     * removed. It jumps to the last cell and clamps scrollX.
     */
    private Runnable scrollToEndTask = new Runnable() {
        @Override
        public void run() {
            scrollToLastItem();
            scrollX = totalWidth;
        }
    };

    /**
     * Constructor for views created in code; the AttributeSet constructor below does the same
     * setup.
     */
    public VideoTimelineView(Context context) {
        super(context);
        initRecyclerView(context);
    }

    /**
     * This handles the major varieties of touches that are present in the thumbnail view.
     */
    private boolean handleTouch(MotionEvent event) {
        // UP and CANCEL mark a seek as pending for drawTimeline; every other action counts as an
        // active drag and cancels any pending seek.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            pendingSeek = true;
            userDragging = false;
        } else {
            pendingSeek = false;
            userDragging = true;
        }

        // In play mode a horizontal drag leaves play mode and seeks to the current position
        if (playMode && handleHorizontalTouch(event)) {
            // Passing the event to FrameLayout's dispatch lets the RecyclerView scroll the
            // timeline from then on.
            return super.dispatchTouchEvent(event);
        }

        // Touches in the upper part of the ruler go straight to the RecyclerView
        if (event.getY() < rulerHeight * 1.5 || interceptingTouch) {
            // A down in the top band starts interception, and every later event of that gesture
            // goes to the RecyclerView whatever its y. With rulerHeight 40 dp the band is 60 dp,
            // so a down at 50 dp scrolls even if the finger moves lower.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                interceptingTouch = true;
            }

            if (interceptingTouch) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    interceptingTouch = false;
                }

                return super.dispatchTouchEvent(event);
            }
        }

        // Do nothing if the bubble manager is null
        if (bubbleManager == null) {
            // Returning true consumes the event, so touches below the band never scroll the
            // RecyclerView.
            return true;
        }

        // Below the band a gesture works bubbles: down selects one, move drags it, up drops it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            lastTouchX = touchDownX;
            touchDownTime = System.currentTimeMillis();
            return onBubbleTouchDown(event);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Null means no highlighted bubble moved, so the event falls through to return true.
            Boolean result = handleBubbleDrag(event);
            if (result != null) {
                return result;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Any fling or edge auto-scroll is stopped first, so window positions read during the
            // drop don't keep moving.
            if (!isScrollIdle()) {
                Logger.debug("abort animation ");
                stopScrolling();
            }

            updateBubblesOnTouchUp(event);
        }

        return true;
    }

    /**
     * Counts as a horizontal drag only in play mode and only once the finger is more than 10 px
     * from touch down.
     */
    private boolean isDraggingX(float x) {
        return playMode && Math.abs(x - touchDownX) > 10.f;
    }

    private void updateScrollLimits() {
        if (!sizeCalculated && recyclerView.getChildCount() > 0) {
            // The first cell's width includes firstCellMarginLeft, so that margin is removed. For
            // example, a child 300 px wide with a 180 px margin gives itemWidth 120. With a single
            // child the last-cell margin is in the same view and is removed too.
            itemWidth = recyclerView.getChildAt(0).getWidth();
            if (getAdapterPositionOf(recyclerView.getChildAt(0)) == 0) {
                itemWidth -= firstCellMarginLeft;
            }
            if (recyclerView.getChildCount() == 1) {
                itemWidth -= lastCellMarginRight;
            }

            sizeCalculated = true;
        }

        // Recomputed on every layout, so changes in the adapter's item count show up in the scroll
        // range.
        if (sizeCalculated && recyclerView.getAdapter() != null) {
            totalWidth = itemWidth * recyclerView.getAdapter().getItemCount();

            // For example, itemWidth 120 and 10 items give 1200; a scrollX of 1500 posts the clamp
            // task for 500 ms later. The earlier post is removed first so repeated layouts don't
            // stack tasks.
            if (scrollX > totalWidth) {
                handler.removeCallbacks(scrollToEndTask);
                handler.postDelayed(scrollToEndTask, 500);
            }
        }
    }

    /**
     * Needs a non-null bubble manager. In audio mode deselectBubble does nothing, so this only
     * redraws.
     */
    private void deselectAllBubbles() {
        if (bubbleManager.getItems() != null) {
            for (TimelineItem item : bubbleManager.getItems()) {
                deselectBubble(item);
            }

            invalidate();
        }
    }

    /**
     * Called from initRecyclerView, and again on attach when recycleBitmaps has released the
     * marker bitmaps.
     */
    private void initResources() {
        // Setup constants
        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(DensityUtil.dpToPx(1.5f));
        // Length of each marker line: the frame height dimension plus 19 dp.
        frameHeight = getResources().getDimensionPixelSize(R.dimen.edit_video_timeline_frame_height) + DensityUtil.dpToPx(19.0f);
        int size = DensityUtil.dpToPx(12.0f);

        markerOffsetX = DensityUtil.dpToPx(5.0f);
        // Puts the 12 dp marker bitmap 2 dp above the bottom of its line.
        markerOffsetY = frameHeight - size - DensityUtil.dpToPx(2.0f);

        // Setup Instagram marker
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timeline_instagram);
        // Each marker bitmap is decoded from a resource and scaled to a 12 dp square.
        instagramMarker = BitmapUtils.scaleBitmap(bitmap, size, size, false);

        // Setup Snapchat marker
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timeline_snapchat);
        snapchatMarker = BitmapUtils.scaleBitmap(bitmap, size, size, false);

        // Setup audio markers
        bubbleWidth = DensityUtil.dpToPx(49.0f);
        // Bubble size in pixels, also used as the hit-test box for bubbles.
        bubbleHeight = DensityUtil.dpToPx(61.0f);

        musicBubble = getContext().getResources().getDrawable(R.drawable.timeline_bubble_music);
        // Bounds start at the origin; drawBubbleImage moves the canvas to the bubble's spot
        // instead.
        musicBubble.setBounds(0, 0, bubbleWidth, bubbleHeight);

        voiceBubble = getContext().getResources().getDrawable(R.drawable.timeline_bubble_voice);
        voiceBubble.setBounds(0, 0, bubbleWidth, bubbleHeight);

        textBubble = getContext().getResources().getDrawable(R.drawable.timeline_bubble_text);
        textBubble.setBounds(0, 0, bubbleWidth, bubbleHeight);

        soundBubble = getContext().getResources().getDrawable(R.drawable.timeline_bubble_sound);
        soundBubble.setBounds(0, 0, bubbleWidth, bubbleHeight);

        trackBubble = getContext().getResources().getDrawable(R.drawable.timeline_bubble_track);
        trackBubble.setBounds(0, 0, bubbleWidth, bubbleHeight);
    }

    /**
     * Notifies the seek listener of the current ruler position as a percentage
     */
    private void dispatchSeekPosition() {
        // Skips the seek when there is no content or no scroll range, which also keeps getMaxX out
        // of a division by zero.
        if (getAdapter() == null || getItemCount() == 0 || getWidth() == 0 || videoDuration <= 0 || getMaxX() <= 0) {
            return;
        }

        // For example, scrollX 600 of totalWidth 1200 gives 50.
        float percentage = (float) getCurrentX() / (float) getMaxX() * 100.0f;
        // Only a change of more than 0.001 outside play mode is sent, and the sent value becomes
        // the new baseline for that check.
        if (isPercentageChanged(percentage) && playerSeekListener != null) {
            lastNotifiedPercentage = percentage;
            pendingSeek = false;
            dispatchPlayerSeek(percentage);
        }
    }

    /**
     * Release bitmap resources
     */
    private void recycleBitmaps() {
        // Fields are set to null after recycling, which makes onAttachedToWindow rebuild them with
        // initResources.
        if (instagramMarker == null) {
            return;
        }

        if (!instagramMarker.isRecycled()) {
            instagramMarker.recycle();
            instagramMarker = null;
        }

        if (snapchatMarker == null) {
            return;
        }

        if (!snapchatMarker.isRecycled()) {
            snapchatMarker.recycle();
            snapchatMarker = null;
        }
    }

    /**
     * Scrolls to the last cell without animation; does nothing with an empty adapter.
     */
    private void scrollToLastItem() {
        int itemCount = getItemCount();
        if (itemCount > 0) {
            recyclerView.scrollToPosition(itemCount - 1);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result;

        synchronized (lock) {
            result = handleTouch(event);
        }

        postInvalidate();
        return result;
    }

    /**
     * @return the RecyclerView's adapter
     */
    public RecyclerView.Adapter getAdapter() {
        // Null until setAdapter is called.
        return this.recyclerView.getAdapter();
    }

    public int getCurrentX() {
        // The offset summed from scroll callbacks, not read from the RecyclerView.
        return scrollX;
    }

    public void scrollToStart() {
        // Smooth-scrolls back by the whole tracked offset.
        recyclerView.smoothScrollBy(-getCurrentX(), 0, scrollInterpolator);
    }

    /**
     * @return Adapter Item Count
     */
    public int getItemCount() {
        // Needs an adapter to be set.
        return this.recyclerView.getAdapter().getItemCount();
    }

    public int getItemWidth() {
        // 0 until the first layout with at least one child.
        return itemWidth;
    }

    public float getLastNotifiedPercentage() {
        return lastNotifiedPercentage;
    }

    public int getMaxX() {
        return totalWidth;
    }

    public float getPositionInPercentage() {
        // For example, 300 of 1200 gives 25; values past 100, when scrollX runs beyond totalWidth,
        // are clamped to 100.
        float currentPercentage = (float) getCurrentX() * 100.0f / (float) getMaxX();
        if (currentPercentage > 100) {
            return 100;
        }

        return currentPercentage;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void scrollToEnd() {
        // Smooth-scrolls by the distance left to totalWidth.
        recyclerView.smoothScrollBy(getMaxX() - getCurrentX(), 0, scrollInterpolator);
    }

    /**
     * This invalidates the RecyclerView child views and itself.
     */
    @Override
    public void invalidate() {
        // The RecyclerView is invalidated too because the overlay is drawn in its dispatchDraw;
        // redrawing only this FrameLayout would leave the overlay unchanged.
        super.invalidate();
        recyclerView.invalidate();
    }

    /**
     * This is run when this View is detached from the current Window. We need to remove the scroll listeners.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This also removes the listener that keeps scrollX in step. That listener is added again
        // in onAttachedToWindow.
        recyclerView.clearOnScrollListeners();
        // The marker bitmaps are freed here and built again in onAttachedToWindow.
        recycleBitmaps();
        // The seek listener is dropped on detach and must be set again after the view is attached
        // again.
        playerSeekListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before adding keeps one registration. The listener is already added in
        // initRecyclerView, and two registrations would add each dx to scrollX twice.
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.addOnScrollListener(scrollListener);
        // Rebuilds resources only if recycleBitmaps has freed them since the last attach.
        if (instagramMarker == null || snapchatMarker == null) {
            initResources();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Each layout may measure the cell width and refresh totalWidth.
        updateScrollLimits();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Forces itemWidth to be measured again on the next layout.
        sizeCalculated = false;
    }

    /**
     * Set the adapter on the RecyclerView
     *
     * @param adapter adapter
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        this.recyclerView.setAdapter(adapter);
    }

    public void setBubbleManager(BubbleManager bubbleManager) {
        this.bubbleManager = bubbleManager;
    }

    public void setDrawMarkers(boolean drawMarkers) {
        this.drawMarkers = drawMarkers;
    }

    public void setFirstCellMarginLeft(int firstCellMarginLeft) {
        this.firstCellMarginLeft = firstCellMarginLeft;
    }

    /**
     * Does nothing; the width passed in is ignored.
     */
    public void setInCountableWidth(int width) {
        // Do nothing
    }

    /**
     * Requests that the adapter data be reloaded on the next draw
     */
    public void setInvalidateData(boolean value) {
        // The reload happens in drawTimeline, on the next draw of the RecyclerView.
        this.invalidateData = value;
    }

    public void setLastCellMarginRight(int lastCellMarginRight) {
        this.lastCellMarginRight = lastCellMarginRight;
    }

    public void setLastNotifiedPercentage(float lastNotifiedPercentage) {
        this.lastNotifiedPercentage = lastNotifiedPercentage;
    }

    public void setMarkerInstagramEnabled(boolean value) {
        this.markerInstagramEnabled = value;
    }

    public void setMarkerSnapchatEnabled(boolean value) {
        this.markerSnapchatEnabled = value;
    }

    public void setOnPlayerSeekBarListener(PlayerSeekListener playerSeekListener) {
        this.playerSeekListener = playerSeekListener;
    }

    public void setOnScrollChangedListener(ScrollChangedListener scrollChangedListener) {
        this.scrollChangedListener = scrollChangedListener;
    }

    /**
     * Play mode stops scroll seeks; a horizontal drag in handleHorizontalTouch turns it off.
     */
    public void setPlayMode(boolean value) {
        this.playMode = value;
    }

    public void setTimelinePositionChangedListener(TimelinePositionListener timelinePositionListener) {
        this.timelinePositionListener = timelinePositionListener;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    /**
     * Draws the Snapchat and Instagram markers and the bubbles
     */
    private void drawMarkers(Canvas canvas) {
        // Nothing is drawn without a bubble manager, when markers are off, or when totalWidth is
        // Integer.MAX_VALUE.
        if (!drawMarkers || bubbleManager == null || getMaxX() == Integer.MAX_VALUE) {
            return;
        }

        if (markerInstagramEnabled) {
            drawMarker(canvas, instagramMarker, bubbleManager.getInstagramPosition());
        }

        if (markerSnapchatEnabled) {
            drawMarker(canvas, snapchatMarker, bubbleManager.getSnapchatPosition());
        }

        // In audio mode with an audio item only the waveform is drawn; the other bubbles are
        // hidden.
        if (audioMode && bubbleManager.getAudioItem() != null) {
            drawBubble(canvas, bubbleManager.getAudioItem());
        } else {
            drawBubbles(canvas, bubbleManager.getItems());
        }
    }

    private void updateBubblesOnTouchUp(MotionEvent event) {
        // Needs a non-null item list from the bubble manager.
        List<TimelineItem> items = bubbleManager.getItems();
        float moveDistance = Math.abs(event.getX() - touchDownX);

        // Handle a tap gesture as a selection
        if (moveDistance < 0.1 || isTapGesture(event.getX())) {
            // A tap, not a drag, may cycle through overlapping bubbles before the loop below runs.
            updateMultipleSelection(items, event);
        }

        // Every item is checked: the highlighted one is selected or dropped, selected ones may be
        // deselected, and all have their drag state reset.
        for (TimelineItem item : items) {
            if (item.isHighlighted()) {
                // A release within 6 px of touch down selects the bubble; a longer move drops it
                // at its new spot.
                if (moveDistance < 6) {
                    selectBubble(item);
                } else if (!audioMode) {
                    // Finds the visible cell whose content area holds the bubble's x, using the
                    // same margin rules as updateScrollLimits.
                    for (int i = 0; i < recyclerView.getChildCount(); i++) {
                        View child = recyclerView.getChildAt(i);
                        child.getLocationInWindow(location);

                        int adapterPosition = getAdapterPositionOf(child);
                        int width = child.getWidth();
                        if (adapterPosition == 0) {
                            location[0] += firstCellMarginLeft;
                            width = width - firstCellMarginLeft;
                        }

                        if (adapterPosition == getItemCount() - 1) {
                            width -= lastCellMarginRight;
                        }

                        // During a drag the item's scale holds the bubble's window x.
                        float itemX = item.getScale();

                        // Calculate position based on RecyclerView offset
                        if (itemX >= location[0] && itemX <= location[0] + width) {
                            // For example, a cell starting at x 100 with width 120 and a bubble at
                            // 160 gives 0.5; at adapter position 3 the cell index is 3.5.
                            float percentage = (itemX - location[0]) / width;
                            // Keeps the whole part of the index on this cell; an exact 1 would
                            // give the start of the next cell.
                            if (percentage == 1) {
                                percentage = 0.9999f;
                            }

                            float cellIndex = adapterPosition + percentage;

                            // The cell index is stored with setHeight and read back with getHeight
                            // by drawBubbles.
                            item.setHeight(cellIndex);
                            invalidate();

                            if (bubbleListeners != null) {
                                for (int j = 0; j < bubbleListeners.size(); j++) {
                                    bubbleListeners.get(j).onBubbleMoved(item, cellIndex);
                                }
                            }

                            // Stops at the first cell that holds the bubble; if none does, the
                            // stored index stays the same.
                            break;
                        }
                    }
                } else {
                    // In audio mode the item's width holds its pixel offset along the timeline, so
                    // dividing by itemWidth gives the cell index; with itemWidth 120, 420 gives
                    // 3.5.
                    float cellIndex = toCellIndex(item.getWidth());
                    item.setHeight(cellIndex);
                    invalidate();

                    if (bubbleListeners != null) {
                        for (int j = 0; j < bubbleListeners.size(); j++) {
                            bubbleListeners.get(j).onBubbleMoved(item, cellIndex);
                        }
                    }
                }
            }

            // A tap on a bubble that was already selected clears bubbleSelected in selectBubble,
            // so it is deselected here, toggling it off.
            if (item.isSelected() && !audioMode && !bubbleSelected) {
                if (moveDistance < 0.1 || isTapGesture(event.getX())) {
                    deselectBubble(item);
                }
            }

            // Every item leaves the gesture unhighlighted and with its scale reset.
            item.setHighlighted(false);
            item.resetScale();
        }
    }

    private boolean isTapGesture(float touchX) {
        // A tap moves less than 5 px and lasts under 500 ms.
        float dragDistance = Math.abs(touchX - touchDownX);
        long duration = System.currentTimeMillis() - touchDownTime;
        return dragDistance < 5 && duration < 500;
    }

    /**
     * @param event motion event
     * @return True if the playhead was scrubbed
     */
    private boolean handleHorizontalTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only records the start of the touch; it never claims the event.
            touchDownX = event.getX();
            touchDownTime = System.currentTimeMillis();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && isDraggingX(event.getX())) {
            // The first clear horizontal drag ends play mode; isDraggingX is false after that, so
            // this branch runs once per play session.
            playMode = false;

            // For example, scrollX 300 of 1200 gives 0.25, sent to the listener as 25 and stored
            // as the new baseline.
            float percentage = (float) getCurrentX() / (float) getMaxX();
            lastNotifiedPercentage = percentage * 100.0f;

            stopScrolling();
            dispatchPlayerSeek(lastNotifiedPercentage);

            // True makes handleTouch pass the event to the RecyclerView so the drag scrolls.
            return true;
        }

        return false;
    }

    private void dispatchPlayerSeek(float percentage) {
        // The percentage runs from 0 to 100.
        if (playerSeekListener != null) {
            playerSeekListener.onPlayerSeek(percentage);
        }
    }

    public void clearPendingSeek() {
        // Posted to run on the UI thread, then redraws.
        post(new Runnable() {
            @Override
            public void run() {
                pendingSeek = false;
                invalidate();
            }
        });
    }

    public void queueRunnable(Runnable runnable) {
        // Duplicate check uses equals, so the same runnable instance waits only once.
        if (!postQueue.contains(runnable)) {
            postQueue.add(runnable);
        }
    }

    /**
     * Draws the timeline overlay and dispatches pending seeks
     */
    protected void drawTimeline(Canvas canvas) {
        // Runs on every RecyclerView draw, so seeks during a scroll come from the frames that
        // scroll produces.
        if (userDragging) {
            // Smallest step that triggers a seek: 300 in videoDuration's units, as a percent. With
            // videoDuration 60000 that is 0.5 percent.
            float minSeekScrollDistance = 300.0f / (float) videoDuration * 100.0f;
            // How far in percent the playhead has moved since the last seek sent.
            float actualDistance = Math.abs((float) getCurrentX() / (float) getMaxX() * 100.0f - lastNotifiedPercentage);

            if (actualDistance >= minSeekScrollDistance) {
                // Sends at most one seek per 350 ms; a frame inside that gap asks for another
                // redraw to try again.
                if (lastSeekTime + 350 <= System.currentTimeMillis()) {
                    synchronized (lock) {
                        dispatchSeekPosition();
                    }

                    lastSeekTime = System.currentTimeMillis();
                } else {
                    postInvalidate();
                }
            } else {
                // Small moves restart the 350 ms window, so the throttle counts from the last time
                // the playhead was almost still.
                lastSeekTime = System.currentTimeMillis();
            }
        } else if (pendingSeek && isScrollIdle()) {
            // After release, one seek is sent only when the scroll has settled.
            dispatchSeekPosition();
        }

        if (invalidateData) {
            // Needs an adapter when the flag is set.
            getAdapter().notifyDataSetChanged();
            invalidateData = false;
        }

        // Marker lines and bubbles are drawn after the cells, so they sit on top.
        drawMarkers(canvas);

        if (!userDragging && isScrollIdle()) {
            // Runs at most one queued runnable per frame, and only when the timeline is idle and
            // not dragged.
            Runnable runnable = postQueue.poll();

            if (runnable != null) {
                post(runnable);
            }
        }
    }

    private boolean onBubbleTouchDown(MotionEvent event) {
        // Returns false with no items so the down is not claimed.
        List<TimelineItem> items = bubbleManager.getItems();

        if (items == null) {
            return false;
        }

        if (audioMode && bubbleManager.getAudioItem() != null) {
            // The audio item's hit box is as wide as the waveform; it is placed and highlighted
            // even when missed, but only a hit claims the touch.
            boolean bubbleHit = bubbleManager.getAudioItem().hitTest(event.getX(), event.getY(), (int) audioWaveform.getWidth(), bubbleHeight);
            selectAndPlaceBubble(items, bubbleManager.getAudioItem(), event.getY());
            invalidate();
            return bubbleHit;
        }

        try {
            // Searched from the end because later items are drawn last and sit on top, so the
            // topmost hit wins.
            for (int i = items.size() - 1; i >= 0; i--) {
                TimelineItem item = items.get(i);
                if (item.hasPosition() && item.hitTest(event.getX(), event.getY(), bubbleWidth, bubbleHeight)) {
                    selectAndPlaceBubble(items, item, event.getY());
                    invalidate();
                    return true;
                }
            }
        } catch (Exception exception) {
            // An exception is reported and the touch treated as a miss.
            ErrorReporter.getInstance().report(exception, VideoTimelineView.class.getSimpleName());
        }

        return false;
    }

    private void selectBubble(TimelineItem item) {
        // Selection is off in audio mode.
        if (audioMode) {
            return;
        }

        if (!item.isSelected()) {
            // Clears any other selection first, so at most one bubble is selected through this
            // path.
            deselectAllBubbles();

            item.setSelected(true);
            bubbleSelected = true;

            // The manager tracks the same item as its selection.
            bubbleManager.setSelectedItem(item);

            if (bubbleListeners != null) {
                for (int j = 0; j < bubbleListeners.size(); j++) {
                    bubbleListeners.get(j).onBubbleSelected(item);
                }
            }
        } else {
            // Already selected: the flag is cleared so updateBubblesOnTouchUp deselects it.
            bubbleSelected = false;
        }
    }

    /**
     * Constructors
     */
    public VideoTimelineView(Context context, AttributeSet attrs) {
        // Constructor for views inflated from XML.
        super(context, attrs);
        initRecyclerView(context);
    }

    public void notifyTimelinePosition(float percentage) {
        // Passes the value to the listener; the class itself never calls this.
        if (timelinePositionListener != null) {
            timelinePositionListener.onTimelinePositionChanged(percentage);
        }
    }

    public boolean isScrollIdle() {
        return recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
    }

    public void resetSelection() {
        // Deselects every bubble and forgets the last tap set, so the next tap starts a new
        // multiple-selection cycle.
        deselectAllBubbles();
        selectedBubbles.clear();
    }

    private void deselectBubble(TimelineItem item) {
        // Does nothing for unselected items or in audio mode; otherwise clears both flags and the
        // manager's selection, then notifies.
        if (item.isSelected() && !audioMode) {
            item.setSelected(false);
            item.setHighlighted(false);

            bubbleManager.setSelectedItem(null);

            if (bubbleListeners != null) {
                for (int m = 0; m < bubbleListeners.size(); m++) {
                    bubbleListeners.get(m).onBubbleDeselected(item);
                }
            }
        }
    }

    public float toCellIndex(float x) {
        // Pixel offset divided by cell width; 420 with itemWidth 120 gives 3.5.
        return x / itemWidth;
    }

    private Boolean handleBubbleDrag(MotionEvent event) {
        // Returns true for an unhandled result, null when no bubble is being dragged, and false
        // during an edge auto-scroll. A move still within tap range is consumed without moving
        // anything.
        if (isTapGesture(event.getX())) {
            return true;
        }

        // With no cells there are no positions to clamp to, so the drag is ignored.
        if (recyclerView.getChildCount() <= 0) {
            return null;
        }

        // Both the bubble's window x and its timeline offset move by the finger's delta since the
        // last event.
        float totalXOffset = event.getX() - lastTouchX;
        this.lastTouchX = event.getX();

        for (TimelineItem item : bubbleManager.getItems()) {
            // Only the highlighted bubble is dragged: it must be selected, unless there is no
            // audio item.
            if ((item.isHighlighted() && item.isSelected()) || (item.isHighlighted() && bubbleManager.getAudioItem() == null)) {
                float newScale = item.getScale() + totalXOffset;
                float newWidth = item.getWidth() + totalXOffset;

                // Dragging before the timeline's start pins the bubble to the first visible cell's
                // content start and offset 0.
                if (newWidth < 0) {
                    recyclerView.getChildAt(0).getLocationInWindow(location);
                    item.setScale(location[0] + firstCellMarginLeft);
                    item.setWidth(0);

                    if (!isScrollIdle()) {
                        Logger.debug("abort animation ");
                        stopScrolling();
                    }

                    return true;
                }

                // Dragging past the end pins the bubble to the last visible cell's content end,
                // with an offset just under totalWidth.
                if (newWidth > getMaxX()) {
                    View lastItem = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                    lastItem.getLocationInWindow(location);
                    item.setScale(location[0] + lastItem.getWidth() - lastCellMarginRight);
                    item.setWidth(getMaxX() - 0.01f);

                    if (!isScrollIdle()) {
                        Logger.debug("abort animation ");
                        stopScrolling();
                    }

                    return true;
                }

                // Percentage of the timeline covered
                float currentPercentage = (float) getCurrentX() / (float) getMaxX() * 100.0f;

                // Within the right 10 percent of the view, with less than 95 percent scrolled, the
                // timeline auto-scrolls to the end; on a 1000 px view that starts past x 900.
                if (event.getX() > getWidth() * 0.9f && currentPercentage < 95 && !audioMode) {
                    if (isScrollIdle()) {
                        scrollToEnd();

                        item.setScale(newScale);
                        item.setWidth(newWidth);

                        Logger.debug("scroll to %d", getMaxX());
                    }

                    return false;
                }

                // Moving back out of the right edge stops the auto-scroll.
                if (!isScrollIdle() && event.getX() > getWidth() * 0.1f) {
                    Logger.debug("abort animation to right side");
                    stopScrolling();
                }

                // Within the left 10 percent the timeline auto-scrolls to the start.
                if (event.getX() < getWidth() * 0.1f && !audioMode) {
                    if (isScrollIdle()) {
                        stopScrolling();
                        scrollToStart();
                        Logger.debug("scroll to 0 ");
                    }

                    return false;
                }

                // Moving back out of the left edge stops that auto-scroll.
                if (!isScrollIdle() && event.getX() > getWidth() * 0.9f) {
                    Logger.debug("abort animation to left side");
                    stopScrolling();
                }

                // A normal move in the middle of the view shifts the bubble by the delta and
                // redraws.
                item.setScale(newScale);
                item.setWidth(newWidth);
                invalidate();

                return true;
            }
        }
        // Null when no item was being dragged.
        return null;
    }

    public void syncPosition() {
        // Forces one seek at the current position; it is still skipped in play mode or when the
        // percentage hasn't changed.
        synchronized (lock) {
            pendingSeek = true;
            dispatchSeekPosition();
            pendingSeek = false;
        }
    }

    public void seekToPercentage(float percentage) {
        if (!seekEnabled) {
            return;
        }

        // Takes a fraction from 0 to 1. The baseline is set before scrolling so the scroll doesn't
        // send the same seek back. For example, 0.25 of 1200 with scrollX 100 scrolls by 200.
        lastNotifiedPercentage = percentage * 100.0f;
        pendingSeek = false;
        recyclerView.smoothScrollBy((int) (percentage * getMaxX() - getCurrentX()), 0);
        postInvalidate();
    }

    private boolean isPercentageChanged(float actualPercentage) {
        // Threshold is in percent, 0 to 100.
        return !playMode && Math.abs(actualPercentage - lastNotifiedPercentage) > .001;
    }

    private Drawable bubbleDrawable(TimelineItem item) {
        // Text items use the text drawable; audio types 0 to 3 pick music, track, sound and voice,
        // and any other type gives null.
        Drawable image = null;

        if (item.isSubtitle()) {
            image = textBubble;
        } else {
            int type = item.getAudio().getType();

            if (type == 0) {
                image = musicBubble;
            } else if (type == 1) {
                image = trackBubble;
            } else if (type == 2) {
                image = soundBubble;
            } else if (type == 3) {
                image = voiceBubble;
            }
        }

        return image;
    }

    public void removeBubbleListener(BubbleListener bubbleListener) {
        // Does nothing if no listener was ever added.
        if (bubbleListeners != null) {
            bubbleListeners.remove(bubbleListener);
        }
    }

    public void setSeekEnabled(boolean seekEnabled) {
        this.seekEnabled = seekEnabled;
    }

    public boolean isDragging() {
        return userDragging;
    }

    public void seekTo(final float percentage) {
        // Jumps without animation, then sends the seek directly, skipping the change check; the
        // listener gets 0 to 100.
        scrollToFraction(percentage, 0);
        dispatchPlayerSeek(percentage * 100);
    }

    private void updateMultipleSelection(List<TimelineItem> items, MotionEvent event) {
        // Gathers the highlighted bubble and every bubble under the tap, topmost first. Tapping
        // the same set of two or more again selects the last one gathered, the bottom-most, and
        // brings it to the front, so repeated taps cycle through a stack.
        List<TimelineItem> eventBubbles = new ArrayList<>();

        for (int k = items.size() - 1; k >= 0; k--) {
            TimelineItem item = items.get(k);

            if (item.isHighlighted()) {
                eventBubbles.add(item);
            } else if (item.hasPosition() && item.hitTest(event.getX(), event.getY(), bubbleWidth, bubbleHeight)) {
                eventBubbles.add(item);
            }
        }

        // The set is compared by contents with the previous tap's set, ignoring order.
        Set<TimelineItem> touchedBubbles = new HashSet<>(eventBubbles);
        boolean multipleBubblesSelection;
        if (!selectedBubbles.isEmpty() && selectedBubbles.size() >= 2 && selectedBubbles.equals(touchedBubbles)) {
            multipleBubblesSelection = true;
        } else {
            multipleBubblesSelection = false;
            this.selectedBubbles = touchedBubbles;
        }

        Logger.debug("Is Multiple Bubble Selection: %s", multipleBubblesSelection);

        // Cycles only when one of the touched bubbles is already selected.
        if (multipleBubblesSelection) {
            for (int l = 0; l < eventBubbles.size(); l++) {
                if (eventBubbles.get(l).isSelected()) {
                    TimelineItem nextBubbleSelection = eventBubbles.get(eventBubbles.size() - 1);
                    selectAndPlaceBubble(items, nextBubbleSelection, event.getY());
                    Logger.debug("Next bubble was selected.");
                    invalidate();
                    break;
                }
            }
        }
    }

    /**
     * Brings the item to the front, highlights it, sets its scale from its x and the touch y, and
     * turns its cell index into a timeline pixel offset. With totalWidth 1200, 10 items and index
     * 3.5, the offset is 420.
     */
    private void selectAndPlaceBubble(List<TimelineItem> items, TimelineItem item, float y) {
        bringToFront(items, item);
        item.setHighlighted(true);
        item.setScale(item.getX(), y);
        item.setWidth(getMaxX() * item.getHeight() / (float) getItemCount());
    }

    private void bringToFront(List<TimelineItem> items, TimelineItem target) {
        // Lists of zero or one item need no reordering.
        if (items == null || items.size() <= 1) {
            return;
        }

        // Moving the item to the end puts it on top, since drawing runs forward and hit tests run
        // backward.
        items.remove(target);
        items.add(target);
    }

    public void addBubble(TimelineItem item) {
        // Selects the new bubble without notifying bubble listeners.
        bringToFront(bubbleManager.getItems(), item);
        item.setSelected(true);
        item.setWidth(getMaxX() * item.getHeight() / (float) getItemCount());

        bubbleManager.setSelectedItem(item);
        invalidate();
    }

    private void drawBubble(Canvas canvas, TimelineItem item) {
        // The waveform's x is the view's centre plus the item's timeline offset minus scrollX; on
        // a 1000 px view, 500 + 420 − 300 gives 620.
        float halfWidth = getMeasuredWidth() / 2.0f;
        float highlightX = halfWidth + item.getWidth() - getCurrentX();

        int x = (int) highlightX;
        // Records the drawn spot so hit tests can find the item.
        item.setPosition(x, rulerHeight);
        audioWaveform.draw(canvas, highlightX);
    }

    private void drawBubbleImage(Canvas canvas, TimelineItem timelineItem, float x, float y) {
        // Selected bubbles are drawn opaque, others at half alpha; the canvas is restored so the
        // shift doesn't reach later drawing.
        canvas.save();

        canvas.translate(x, y);
        Drawable drawable = bubbleDrawable(timelineItem);
        drawable.setAlpha(timelineItem.isSelected() ? 255 : 128);
        drawable.draw(canvas);

        canvas.restore();
    }

    private void drawBubbles(Canvas canvas, List<TimelineItem> items) {
        // With no visible cells nothing is drawn and no positions are recorded.
        View firstItem = recyclerView.getChildAt(0);
        if (firstItem == null) {
            return;
        }

        int firstPosition = getAdapterPositionOf(firstItem);

        View lastItem = recyclerView.getChildAt(recyclerView.getChildCount() - 1);

        int lastPosition = getAdapterPositionOf(lastItem);

        for (TimelineItem timelineItem : items) {
            // Each frame clears the recorded spot, so only bubbles placed in this frame pass
            // hasPosition in hit tests.
            timelineItem.clearPosition();

            // A dragged bubble is drawn at its window x instead of its stored cell index.
            if (timelineItem.isHighlighted()) {
                // Keep a dragged bubble inside the first and last cells while scrolling
                if (!isScrollIdle()) {
                    if (lastPosition == getItemCount() - 1) {
                        lastItem.getLocationInWindow(location);

                        if (timelineItem.getScale() > location[0] + lastItem.getWidth() - lastCellMarginRight) {
                            timelineItem.setScale(location[0] + lastItem.getWidth() - lastCellMarginRight);
                            stopScrolling();
                            Logger.debug("abort animation ");
                        }
                    }

                    if (firstPosition == 0) {
                        firstItem.getLocationInWindow(location);
                        float offset = location[0] + firstCellMarginLeft;

                        if (timelineItem.getScale() < offset) {
                            timelineItem.setScale(offset);
                            stopScrolling();
                            Logger.debug("abort animation ");

                        }
                    }
                }

                // Bubbles sit at 93 percent of the ruler height.
                drawBubbleImage(canvas, timelineItem, timelineItem.getScale(), (float) rulerHeight * 0.93f);
            } else {
                // Cell index stored by a drop, read with getHeight; -1 is excluded below.
                float cellIndex = timelineItem.getHeight();

                // Draws the bubble only if its cell is visible.
                if (cellIndex >= firstPosition && cellIndex < firstPosition + recyclerView.getChildCount() && cellIndex != -1) {
                    // For example, index 5.25 with the first visible cell at 4 gives child 1 at a
                    // quarter of its width.
                    float percentage = cellIndex - (float) firstPosition;
                    int index = (int) percentage;
                    float fraction = percentage - (float) index;

                    View child = recyclerView.getChildAt(index);
                    child.getLocationInWindow(location);

                    int width = child.getWidth();
                    if (index == 0 && firstPosition == 0) {
                        location[0] += firstCellMarginLeft;
                        width = width - firstCellMarginLeft;
                    }

                    // The last cell's right margin is left out of the width, as in
                    // updateScrollLimits.
                    if (getAdapterPositionOf(child) == getItemCount() - 1) {
                        width -= lastCellMarginRight;
                    }

                    // Records the drawn spot so hit tests can find it.
                    timelineItem.setPosition(location[0] + (int) ((float) width * fraction), rulerHeight);
                    float x = ((float) width * fraction) + (float) location[0];

                    drawBubbleImage(canvas, timelineItem, x, (float) rulerHeight * 0.93f);
                } else {
                    // A bubble in the cell just left of the first visible one is drawn partly
                    // off-screen, left of that child, but gets no recorded spot and can't be hit.
                    float offset = (float) firstPosition - cellIndex;
                    if (offset <= 1.0f && offset > 0.0f) {
                        View child = recyclerView.getChildAt(0);
                        float percentage = 1.0f - (cellIndex - (float) ((int) cellIndex));
                        child.getLocationInWindow(location);
                        drawBubbleImage(canvas, timelineItem, (float) location[0] - ((float) child.getWidth() * percentage), (float) rulerHeight * 0.93f);
                    }
                }
            }
        }
    }

    /**
     * Draws an image over top of the view
     */
    public void drawMarker(Canvas canvas, Bitmap bitmap, float cellIndex) {
        // Works out the marker's spot the same way as a bubble's, but uses itemWidth for the
        // fraction instead of the child's width; with index 2.5, itemWidth 120 and the first
        // visible cell at 2, the line sits 60 px into child 0.
        View firstItem = recyclerView.getChildAt(0);
        if (firstItem == null) {
            return;
        }

        int firstPosition = getAdapterPositionOf(firstItem);

        if (cellIndex >= firstPosition && cellIndex < firstPosition + recyclerView.getChildCount() && cellIndex != -1) {
            float percentage = cellIndex - (float) firstPosition;

            int cellIndexWholeNumber = (int) percentage;

            float remainderDecimal = percentage - cellIndexWholeNumber;

            recyclerView.getChildAt(cellIndexWholeNumber).getLocationInWindow(location);
            if (cellIndexWholeNumber == 0 && firstPosition == 0) {
                location[0] += firstCellMarginLeft;
            }

            // Translate to the adjusted position on the canvas and draw the line
            canvas.save();
            float offset = itemWidth * remainderDecimal;
            canvas.translate(location[0] + offset, 0.0F);
            canvas.drawLine(0, 0, 0, frameHeight, linePaint);
            canvas.drawBitmap(bitmap, markerOffsetX, markerOffsetY, null);
            canvas.restore();
        }
    }

    private int getAdapterPositionOf(View view) {
        // Position in the adapter of a visible child.
        return recyclerView.getChildAdapterPosition(view);
    }

    private void initRecyclerView(Context context) {
        // The subclass is needed so drawTimeline runs in its dispatchDraw.
        recyclerView = new TimelineRecyclerView(context);
        recyclerView.setHasFixedSize(true);
        recyclerView.setClipToPadding(false);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(layoutParams);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        /* Setup Scroll Listener */
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // scrollX is kept only by adding these deltas.
                scrollX += dx;
                if (VideoTimelineView.this.scrollChangedListener != null) {
                    scrollChangedListener.onScrolled(scrollX);
                }
            }
        };
        // Registered here and again in onAttachedToWindow, which removes it first to avoid a
        // double add.
        recyclerView.addOnScrollListener(scrollListener);

        addView(recyclerView);
        // Builds paints, bitmaps and drawables once at construction.
        initResources();
    }

    public void seekToWithListener(float percentage, PlayerSeekListener playerSeekListener) {
        // Like seekTo, but notifies the given listener instead of the stored one.
        scrollToFraction(percentage, 0);
        if (playerSeekListener != null) {
            playerSeekListener.onPlayerSeek(percentage * 100);
        }
    }

    public void scrollToX(int toX) {
        // Jumps without animation to an absolute pixel offset and clears any pending seek; no seek
        // is sent.
        pendingSeek = false;
        recyclerView.scrollBy(toX - getCurrentX(), 0);
        postInvalidate();
    }

    public void scrollToFraction(float percentage, int duration) {
        // Takes a fraction from 0 to 1 and jumps there at once; the duration argument is not read.
        lastNotifiedPercentage = percentage * 100.0f;
        pendingSeek = false;
        recyclerView.scrollBy((int) (percentage * getMaxX() - getCurrentX()), 0);
        postInvalidate();
    }

    public void setAudioMode(boolean audio) {
        audioMode = audio;

        // Needs a bubble manager. The waveform is rebuilt from the manager's audio item each time,
        // and left unchanged when there is none.
        bubbleManager.setAudioMode(audio);

        if (bubbleManager.getAudioItem() != null) {
            AudioData audioData = bubbleManager.getAudioItem().getAudio();
            audioWaveform = new AudioWaveform(getContext(), audioData.getType(), rulerHeight * 0.93f, bubbleHeight, audioData.getTitle());
        }
    }

    public void addBubbleListener(BubbleListener bubbleListener) {
        // The list is created on first use.
        if (bubbleListeners == null) {
            bubbleListeners = new ArrayList<>();
        }

        bubbleListeners.add(bubbleListener);
    }

    public void stopScrolling() {
        // Stops any fling or smooth scroll, including the edge auto-scrolls.
        recyclerView.stopScroll();
    }

    /**
     * Draws the timeline overlay after its children.
     */
    private class TimelineRecyclerView extends RecyclerView {
        public TimelineRecyclerView(Context context) {
            super(context);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            drawTimeline(canvas);
        }
    }

    /**
     * onBubbleMoved gets the new cell index of a dropped bubble.
     */
    public interface BubbleListener {
        void onBubbleSelected(TimelineItem timelineBubble);

        void onBubbleMoved(TimelineItem item, float f);

        void onBubbleDeselected(TimelineItem item);
    }

    public interface PlayerSeekListener {
        /**
         * Percentage from 0 to 100.
         */
        void onPlayerSeek(float percentage);
    }

    public interface TimelinePositionListener {
        void onTimelinePositionChanged(float percentage);
    }

    public interface ScrollChangedListener {
        /**
         * Gets the scrollX total after each scroll step.
         */
        void onScrolled(int scrollX);
    }
}
