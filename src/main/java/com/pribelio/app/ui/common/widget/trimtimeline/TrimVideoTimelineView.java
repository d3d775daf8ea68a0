/*
 * Hosts a thumbnail strip inset on each side by the handle width, and draws a playhead pointer, a
 * shaded trim overlay, a border and two trim handles over it. Times map linearly onto x between
 * leftBound and rightBound, or, in frame mode, onto the whole scrolled strip of all frames.
 * onSizeChanged calls layoutTrack, which builds the bounds, handles and tap tracker, so touches
 * and drawing need a laid-out view. dispatchTouchEvent sends each gesture to the nearest handle or
 * the pointer, updates startTrim and endTrim from handle x, and reports through TrimViewListener,
 * which must be set before the first touch. A long press on a handle switches to frame mode, which
 * shows every frame and scrolls toward that handle.
 */
package com.pribelio.app.ui.common.widget.trimtimeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoClipManager;
import com.pribelio.app.entity.VideoFrame;
import com.pribelio.app.ui.adapter.ThumbnailTagHolder;
import com.pribelio.app.ui.common.widget.VideoTimelineListView;
import com.pribelio.app.video.FrameProcessor;

import java.sql.SQLException;
import java.util.List;

import unnamed.DensityUtil;
import unnamed.ErrorReporter;
import unnamed.Logger;

/**
 * Custom video trim timeline that displays frame thumbnails and trim handles.
 */
public class TrimVideoTimelineView extends FrameLayout {
    /**
     * The same -1 doubles as the miss value that touchDistance returns, and dispatchTouchEvent
     * compares against it.
     */
    private static final float NO_PENDING_POSITION = -1f;
    private int duration;
    private FrameProcessor frameLoader;
    private int viewWidth;
    private TrimHandleBase leftHandle;
    private TrimHandleBase rightHandle;
    private TrimPointer pointer;
    private int leftBound;
    private int rightBound;
    private Drawable borderDrawable;
    private VideoTimelineListView timelineList;
    private ThumbnailTagHolder frameAdapter;
    private int startTrim;
    private int endTrim;
    private int trackTop;
    private int trackBottom;
    private TapTracker touchAnchor;
    private Paint shadePaint;
    /**
     * The full frame list shown in frame mode. It stays null until loadClipFrames has run, and
     * frame-mode math divides by its size.
     */
    private List<VideoFrame> allFrames;
    /**
     * Becomes true only 300 ms after frame mode is entered, and moveHandle ignores moves while in
     * frame mode until then.
     */
    private boolean settled;
    /**
     * These flags mirror each handle's touched state through setHandleActive. They outlive a
     * handle rebuild and keep setPointerPosition from holding the pointer at minPointer.
     */
    private boolean startHandleEnabled = true;
    private boolean endHandleEnabled = false;
    /**
     * Only the values 0, 1 and 2 get their own handling; any other value takes the final else
     * branch wherever one exists.
     */
    private int trimType;
    private float lastTouchX;
    private boolean frameMode;
    private int toolsBarMargin;
    private int verticalPadding;
    private int handleInset;
    private List<VideoFrame> frames;
    private int trackHeight;
    private int lastWidth;
    private int lastHeight;
    private int trackSpan;
    private int handleWidth;
    /**
     * Holds the right handle's position while the type is 2, so that leaving type 2 can put the
     * handle back.
     */
    private float pendingPosition = NO_PENDING_POSITION;
    /**
     * Pointer x recorded at the last touch-up. Float.MIN_VALUE is the smallest positive float, so
     * as the reset value it lets almost any position through.
     */
    private float minPointer = Float.MIN_VALUE;
    private boolean longTouchEnabled;
    private boolean showPointer = true;
    private TrimViewListener listener;

    public TrimVideoTimelineView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    /**
     * Children draw first, so the pointer, shade, border and handles all sit on top of the
     * thumbnails, with the handles last.
     */
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (showPointer) {
            pointer.drawPointer(canvas);
        }
        drawTrimOverlay(canvas);
        borderDrawable.draw(canvas);
        leftHandle.drawIfEnabled(canvas);
        rightHandle.drawIfEnabled(canvas);
    }

    /**
     * super is never called, so the thumbnail list gets no touches; every event is consumed here.
     * Needs a laid-out view, because layoutTrack creates the handles and the tracker.
     */
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Uses the raw action, so multi-touch actions fall to the default case and are still
        // consumed.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = motionEvent.getX();
                float startDist = leftHandle.touchDistance(lastTouchX, motionEvent.getY());
                float endDist = rightHandle.touchDistance(lastTouchX, motionEvent.getY());
                float pointerDist = pointer.touchDistance(lastTouchX, motionEvent.getY());
                touchAnchor.recordTouch(lastTouchX, motionEvent.getY());
                setHandleActive(leftHandle, false);
                setHandleActive(rightHandle, false);
                // The smallest non-negative distance wins, and ties favour the left handle, then
                // the right, then the pointer. For example, start 5 and end 5 selects the left
                // handle.
                if (startDist != NO_PENDING_POSITION && (endDist == NO_PENDING_POSITION || startDist <= endDist) && (pointerDist == NO_PENDING_POSITION || startDist <= pointerDist)) {
                    leftHandle.setDragging(true);
                    setHandleActive(leftHandle, true);
                    setHandleActive(rightHandle, false);
                } else if (endDist != NO_PENDING_POSITION && (startDist == NO_PENDING_POSITION || endDist <= startDist) && (pointerDist == NO_PENDING_POSITION || endDist <= pointerDist)) {
                    rightHandle.setDragging(true);
                    setHandleActive(rightHandle, true);
                    setHandleActive(leftHandle, false);
                } else if (pointerDist != NO_PENDING_POSITION && (startDist == NO_PENDING_POSITION || pointerDist <= startDist) && (endDist == NO_PENDING_POSITION || pointerDist <= endDist)) {
                    pointer.setDragging(true);
                    setHandleActive(leftHandle, false);
                    setHandleActive(rightHandle, false);
                } else {
                    pointer.setVisible(true);
                    pointer.setPosition(lastTouchX);
                    movePointer(lastTouchX - pointer.getPosition());
                    notifyPositionChanged(pointer.getPosition());
                    invalidate();
                }
                // When a right-handle drag starts, endTrim is recomputed from the handle's x at
                // once, and the anchor is moved to startTrim.
                if (rightHandle.isEnabled() && rightHandle.isDragging()) {
                    endTrim = xToTime(rightHandle.getPositionX());
                    listener.onEndTrimChanged(endTrim);
                    touchAnchor.setAnchor(startTrim);
                }
                listener.onTrimUpdated();
                return true;
            case MotionEvent.ACTION_UP:
                if (leftHandle.isDragging() || rightHandle.isDragging()) {
                    Logger.debug("start trim " + startTrim + "; end trim " + endTrim + "; duration " + duration);
                    // onStartTrimChanged is sent here only when startTrim differs from the last
                    // anchored value; the anchor is then updated so the same value is not sent
                    // twice.
                    if (!touchAnchor.isAnchored(startTrim)) {
                        touchAnchor.setAnchor(startTrim);
                        listener.onStartTrimChanged(startTrim);
                    }
                    notifyTrimRange(startTrim, endTrim);
                    notifyHandleMoved(leftHandle.isDragging() ? leftHandle : rightHandle);
                    invalidate();
                    leftHandle.setDragging(false);
                    rightHandle.setDragging(false);
                }
                if (pointer.isDragging()) {
                    pointer.setDragging(false);
                }
                // Both handles were just set to not dragging, so by this point minPointer always
                // takes the pointer's position on touch-up.
                if (!rightHandle.isDragging() && !leftHandle.isDragging()) {
                    minPointer = pointer.getPosition();
                }
                listener.onTrimUpdated();
                return true;
            case MotionEvent.ACTION_MOVE:
                float currentX = motionEvent.getX();
                float deltaX = currentX - lastTouchX;
                lastTouchX = currentX;
                // A move is taken only if the handle's edge would stay left of the right handle's
                // edge.
                if (leftHandle.isEnabled() && leftHandle.isDragging() && leftHandle.getOffsetX(deltaX) < rightHandle.getPositionX()) {
                    if (trimType != 0 && trimType != 1) {
                        moveHandle(leftHandle, deltaX);
                    } else if (endTrim - startTrim > 502 || deltaX < 0f) {
                        if (deltaX > 0f) {
                            deltaX = clampHandleDrag(deltaX, TrimHandleBase.HandleSide.LEFT);
                        }
                        moveHandle(leftHandle, deltaX);
                    }
                } else if (rightHandle.isEnabled() && rightHandle.isDragging() && rightHandle.getOffsetX(deltaX) > leftHandle.getPositionX()) {
                    if (trimType != 0 && trimType != 1) {
                        moveHandle(rightHandle, deltaX);
                    } else if (endTrim - startTrim > 502 || deltaX > 0f) {
                        if (deltaX < 0f) {
                            deltaX = clampHandleDrag(deltaX, TrimHandleBase.HandleSide.RIGHT);
                        }
                        moveHandle(rightHandle, deltaX);
                    }
                } else if (pointer.isDragging()) {
                    movePointer(deltaX);
                    notifyPositionChanged(pointer.getPosition());
                    invalidate();
                }
                listener.onTrimUpdated();
                return true;
            default:
                return true;
        }
    }

    /**
     * Type 0 keeps the pointer between the handle edges, type 2 lets it use the whole track, and
     * any other type besides 1 runs it from the left handle to rightBound.
     */
    private void movePointer(float dx) {
        if (trimType == 0) {
            pointer.movePosition(dx, leftHandle.getPositionX(), rightHandle.getPositionX());
        } else if (trimType == 1) {
            // Type 1 keeps the pointer out of the span between the handles. A pointer left of
            // leftBound or right of the left handle is confined to the right handle's edge up to
            // rightBound; otherwise it stays between leftBound and the left handle.
            if (pointer.getPosition() < leftBound || pointer.getPosition() > leftHandle.getPositionX()) {
                pointer.movePosition(dx, rightHandle.getPositionX(), rightBound);
            } else {
                pointer.movePosition(dx, leftBound, leftHandle.getPositionX());
            }
        } else if (trimType == 2) {
            pointer.movePosition(dx, leftBound, rightBound);
        } else {
            pointer.movePosition(dx, leftHandle.getPositionX(), rightBound);
        }
    }

    /**
     * The drawable is loaded again on every layout and sized to the track rectangle.
     */
    private void updateBorderBounds() {
        borderDrawable = getResources().getDrawable(R.drawable.edit_video_clip_border_dark_grey);
        borderDrawable.setBounds(leftBound, trackTop, rightBound, trackBottom);
    }

    private void restoreTrimHandles() {
        placeHandle(leftHandle, startTrim);
        placeHandle(rightHandle, endTrim);
    }

    /**
     * After placing the handles from the trim times, this enforces left ≤ right, left ≥ leftBound,
     * and then right ≥ left, in that order.
     */
    private void clampHandles() {
        placeHandle(leftHandle, startTrim);
        placeHandle(rightHandle, endTrim);
        if (rightHandle.isEnabled() && leftHandle.getPositionX() > rightHandle.getPositionX()) {
            leftHandle.setHandlePosition(rightHandle.getPositionX());
        }
        if (leftHandle.getPositionX() < leftBound) {
            leftHandle.setHandlePosition(leftBound);
        }
        if (rightHandle.getPositionX() < leftHandle.getPositionX()) {
            rightHandle.setHandlePosition(leftHandle.getPositionX());
        }
    }

    public void pauseFrameLoading() {
        if (frameLoader != null) {
            frameLoader.pause();
        }
    }

    public void resumeFrameLoading() {
        if (frameLoader != null) {
            frameLoader.resume();
        }
    }

    /**
     * Builds a fresh loader and adapter, then posts the rest so the list has measured sizes. The
     * visible frame count is ceil(width / height), so roughly square thumbnails fill the strip; a
     * 1000×120 list gets 9 frames.
     */
    public void loadClipFrames(final VideoClip videoClip) {
        frameLoader = new FrameProcessor();
        frameAdapter = new ThumbnailTagHolder(getContext());
        frameAdapter.setRotateAngle(videoClip.getRotateAngle());
        // Each decoded frame only triggers an adapter refresh, posted back onto the view's thread.
        frameLoader.setFrameListener(frame -> post(() -> frameAdapter.notifyDataSetChanged()));
        post(new Runnable() {
            public void run() {
                // The loader is cleared in onDetachedFromWindow, so a posted run after detaching
                // stops here.
                if (frameLoader == null) {
                    return;
                }
                int currentFrameCount = (int) Math.ceil((double) timelineList.getMeasuredWidth() / (double) timelineList.getMeasuredHeight());
                try {
                    frames = VideoClipManager.generateVideoFrames(videoClip, currentFrameCount);
                    frameAdapter.setFrames(frames);
                    frameLoader.loadFrames(frames);

                    // A second, larger list is generated only when the clip holds frames;
                    // otherwise, or when it is not larger, frame mode reuses the visible list.
                    if (videoClip.getVideoFrames().size() > 0) {
                        allFrames = VideoClipManager.generateVideoFrames(videoClip, videoClip.getVideoFrames().size());
                    }

                    if (allFrames == null || allFrames.size() <= frames.size()) {
                        allFrames = frames;
                    } else {
                        frameLoader.loadFrames(allFrames);
                    }
                } catch (SQLException e) {
                    ErrorReporter.getInstance().report(e, TrimVideoTimelineView.class.getSimpleName());
                    Logger.error(e);
                }
                // The adapter is attached even when frame generation failed, leaving whatever
                // frames it was given.
                timelineList.setAdapter(frameAdapter);
            }
        });
    }

    public boolean isEndHandleEnabled() {
        return endHandleEnabled;
    }

    private void notifyPositionChanged(float x) {
        if (listener != null) {
            listener.onPositionChanged(xToTime(x));
        }
    }

    private void notifyTrimRange(int start, int end) {
        listener.onTrimRangeChanged(start, end);
    }

    /**
     * The flag is true for LEFT and CENTER handles. Moving a handle also leaves frame mode.
     */
    private void notifyHandleMoved(TrimHandleBase trimHandleBase) {
        listener.onHandleMoved(trimType, trimHandleBase.getSide() != TrimHandleBase.HandleSide.RIGHT);
        if (frameMode) {
            setFrameMode(false, 0.0f);
        }
    }

    public void hidePointer() {
        showPointer = false;
        invalidate();
    }

    private void initView(Context context) {
        toolsBarMargin = getResources().getDimensionPixelSize(R.dimen.trim_tools_bar_margin);
        handleWidth = getResources().getDimensionPixelSize(R.dimen.trim_tools_handler_width);
        verticalPadding = DensityUtil.dpToPx(12.0f);
        // The list is inset by margin plus handle width on both sides, so the handles sit just
        // outside the thumbnails.
        handleInset = toolsBarMargin + handleWidth;
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(handleInset, verticalPadding, handleInset, verticalPadding);
        timelineList = new VideoTimelineListView(context);
        timelineList.setLayoutParams(layoutParams);
        timelineList.setSpacingEnabled(true);
        addView(timelineList);
        pointer = new TrimPointer();
    }

    /**
     * Runs on every real size change. It rebuilds the handles at positions 0 and then sets them to
     * the track ends, so earlier handle positions are lost.
     */
    private void layoutTrack(int width, int height) {
        viewWidth = width;
        leftBound = handleInset;
        rightBound = viewWidth - handleInset;
        trackSpan = height - verticalPadding * 2;
        trackHeight = trackSpan;
        trackTop = verticalPadding;
        trackBottom = height - verticalPadding;
        pointer.setBounds(trackTop, trackBottom);
        updateBorderBounds();
        createHandles(trimType, 0.0f, 0.0f);
        leftHandle.setHandlePosition(leftBound);
        rightHandle.setHandlePosition(rightBound);
        touchAnchor = new TapTracker();
        shadePaint = new Paint();
        shadePaint.setColor(Color.BLACK);
        shadePaint.setAlpha(123);
    }

    /**
     * Builds both handles with the flags from the last touch, and passes the old positions so the
     * right handle can be restored across a type change.
     */
    private void createHandles(int trimType, float leftHandleCurrentPos, float rightHandleCurrentPos) {
        leftHandle = new TrimPlayheadMarker(TrimHandleBase.HandleSide.LEFT, handleWidth, trackHeight, leftHandleCurrentPos, trackTop);
        leftHandle.setBounds(leftBound, rightBound);
        leftHandle.setActive(startHandleEnabled);
        leftHandle.setLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View view) {
                if (longTouchEnabled) {
                    setFrameMode(true, handleFraction(leftHandle));
                }
                return false;
            }
        });
        int rightHandleHeight = trackHeight;
        // A RIGHT handle reports its left edge, so this default puts its edge one handle width
        // inside rightBound.
        float defaultRightX = rightBound - leftHandle.getHandleWidth();
        float rightHandleX = rightHandleCurrentPos;
        // Type 2 turns the left handle into a CENTER handle, disables the right one and saves its
        // position. Any other type restores a saved position, but only when it lies right of the
        // left handle.
        if (trimType == 2) {
            leftHandle.setSide(TrimHandleBase.HandleSide.CENTER);
            rightHandleHeight = trackSpan;
            pendingPosition = rightHandleCurrentPos;
            rightHandleX = defaultRightX;
        } else if (pendingPosition > 0.0f) {
            rightHandleX = leftHandleCurrentPos < pendingPosition ? pendingPosition : defaultRightX;
            pendingPosition = NO_PENDING_POSITION;
        }
        rightHandle = new TrimPlayheadMarker(TrimHandleBase.HandleSide.RIGHT, handleWidth, rightHandleHeight, rightHandleX, trackTop);
        rightHandle.setEnabled(trimType != 2);
        rightHandle.setBounds(leftBound, rightBound);
        rightHandle.setActive(endHandleEnabled);
        rightHandle.setLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View view) {
                if (longTouchEnabled) {
                    setFrameMode(true, handleFraction(rightHandle));
                }
                return false;
            }
        });
    }

    /**
     * Normal mode is linear over the track: with leftBound 50, rightBound 1050 and duration 10000,
     * x 300 gives 25 percent, which is 2500. Frame mode adds the list's scroll offset and divides
     * by its max x. The result is truncated toward zero.
     */
    private int xToTime(float x) {
        float percent;
        if (frameMode) {
            percent = (timelineList.getCurrentX() + x - leftBound) * 100.0f / timelineList.getMaxX();
        } else {
            percent = ((x - leftBound) * 100.0f) / ((float) (rightBound - leftBound));
        }
        return (int) ((((float) duration) * percent) / 100.0f);
    }

    /**
     * The handle's fraction of the visible track, minus its fraction of the full strip. With
     * leftBound 0, a span of 1000, a strip of 4000 and x 500, that is 0.5 - 0.125 = 0.375;
     * entering frame mode scrolls to this value.
     */
    private float handleFraction(TrimHandleBase trimHandleBase) {
        float positionX = (trimHandleBase.getPositionX() - ((float) leftBound)) / ((float) (rightBound - leftBound));
        return positionX - ((trimHandleBase.getPositionX() - ((float) leftBound)) / ((float) (timelineList.getItemWidth() * allFrames.size())));
    }

    private void setHandleActive(TrimHandleBase trimHandleBase, boolean active) {
        trimHandleBase.setActive(active);
        if (trimHandleBase.getSide() == TrimHandleBase.HandleSide.RIGHT) {
            endHandleEnabled = active;
        } else {
            startHandleEnabled = active;
        }
    }

    /**
     * Moves are ignored while frame mode has not settled. A LEFT or CENTER handle updates
     * startTrim, and an endTrim of 0 is reported as the full duration.
     */
    private void moveHandle(TrimHandleBase trimHandleBase, float dx) {
        if (!(frameMode && !settled)) {
            if (trimHandleBase.moveBy(dx)) {
                if (trimHandleBase.getSide() != TrimHandleBase.HandleSide.RIGHT) {
                    startTrim = xToTime(leftHandle.getPositionX());
                    notifyTrimRange(startTrim, endTrim == 0 ? duration : endTrim);
                    listener.onStartTrimChanged(startTrim);
                    invalidate();
                    return;
                }
                endTrim = xToTime(rightHandle.getPositionX());
                notifyTrimRange(startTrim, endTrim);
                listener.onEndTrimChanged(endTrim);
                invalidate();
            }
        }
    }

    /**
     * This inverts xToTime. In normal mode, time 2500 of 10000 over a span from 50 to 1050 gives x
     * 300. In frame mode the strip x is shifted back by the scroll estimated from the opposite
     * handle. Disabled handles are skipped, and so is the handle being dragged while in frame
     * mode.
     */
    private void placeHandle(TrimHandleBase trimHandleBase, int time) {
        if (trimHandleBase != null) {
            if (trimHandleBase.isEnabled() && (!frameMode || !trimHandleBase.isDragging())) {
                float handlePositionX;
                if (frameMode) {
                    int scrollRange = timelineList.getItemWidth() * allFrames.size();
                    float scalar = handleFraction(TrimHandleBase.HandleSide.RIGHT == trimHandleBase.getSide() ? leftHandle : rightHandle);
                    handlePositionX = (((float) time) / ((float) duration)) * ((float) scrollRange) + ((float) leftBound);
                    handlePositionX = handlePositionX - (int) (scalar * ((float) scrollRange));
                } else {
                    handlePositionX = leftBound;
                    handlePositionX += ((float) time) / ((float) duration) * ((float) (rightBound - leftBound));
                }
                trimHandleBase.setHandlePosition(handlePositionX);
            }
        }
    }

    /**
     * Type 0 shades outside the kept range, type 1 shades the span between the handles, and other
     * types draw no shade.
     */
    private void drawTrimOverlay(Canvas canvas) {
        if (trimType == 0) {
            canvas.drawRect(leftBound, trackTop, leftHandle.getPositionX(), trackBottom, shadePaint);
            canvas.drawRect(rightHandle.getPositionX(), trackTop, rightBound, trackBottom, shadePaint);
        } else if (trimType == 1) {
            canvas.drawRect(leftHandle.getPositionX(), trackTop, rightHandle.getPositionX(), trackBottom, shadePaint);
        }
    }

    /**
     * Moves the active trim handle by the given time offset, keeping the minimum trim distance.
     */
    public void moveActiveHandleBy(int timeDelta) {
        // Converts time to pixels over the track. With duration 10000 and a span of 1000, a delta
        // of 100 gives 10 px and the 502-unit gap is 50.2 px.
        float dx = (float) timeDelta / duration * (rightBound - leftBound);
        float minGap = 502.0f / duration * (rightBound - leftBound);
        Logger.debug("dxPOS: " + dx);
        if (leftHandle.isActive()) {
            // Type 2 applies no minimum gap; the CENTER handle is trimmed only so its edge never
            // passes the right handle's stored edge.
            if (trimType != 2) {
                if (leftHandle.getOffsetX(dx) <= rightHandle.getPositionX() - minGap) {
                    moveHandle(leftHandle, dx);
                } else {
                    moveHandle(leftHandle, clampHandleDrag(dx, TrimHandleBase.HandleSide.LEFT));
                }
            } else if (leftHandle.getOffsetX(dx) <= rightHandle.getPositionX()) {
                moveHandle(leftHandle, dx);
            } else {
                moveHandle(leftHandle, dx - (leftHandle.getOffsetX(dx) - rightHandle.getPositionX()));
            }
        } else if (rightHandle.isEnabled() && rightHandle.isActive()) {
            if (rightHandle.getOffsetX(dx) >= leftHandle.getPositionX() + minGap) {
                moveHandle(rightHandle, dx);
            } else {
                moveHandle(rightHandle, clampHandleDrag(dx, TrimHandleBase.HandleSide.RIGHT));
            }
        }
    }

    public void setAdapter(ListAdapter listAdapter) {
        timelineList.setAdapter(listAdapter);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEndTrim(int endTrim) {
        this.endTrim = endTrim;
    }

    public void setLongTouchEnabled(boolean enabled) {
        longTouchEnabled = enabled;
    }

    /**
     * Maps time linearly onto the track, then corrects it: it pulls the pointer up to the left
     * handle for types 0 and above 2; with type 1 and an active right handle it pushes it to the
     * right handle; otherwise it holds it at minPointer until playback reaches that point or a
     * handle is active.
     */
    public void setPointerPosition(int time) {
        if (!pointer.isVisible()) {
            pointer.setVisible(true);
        }
        if (pointer != null) {
            pointer.setPosition((((float) time) / ((float) duration)) * ((float) (rightBound - leftBound)) + ((float) leftBound));
        }

        if (pointer.getPosition() < leftHandle.getPositionX() &&
                trimType != 1 && trimType != 2) {
            pointer.setPosition(leftHandle.getPositionX());
        } else if (pointer.getPosition() < rightHandle.getPositionX() &&
                rightHandle.isActive() && trimType == 1) {
            pointer.setPosition(rightHandle.getPositionX());
        } else if (pointer.getPosition() >= minPointer ||
                startHandleEnabled || endHandleEnabled) {
            minPointer = Float.MIN_VALUE;
        } else {
            pointer.setPosition(minPointer);
        }

        invalidate();
    }

    public void setPointerVisible(boolean visible) {
        pointer.setVisible(visible);
        if (!visible) {
            invalidate();
        }
    }

    public void setStartTrim(int startTrim) {
        this.startTrim = startTrim;
    }

    /**
     * Handles are rebuilt only once layout has created them. The pointer is hidden until the next
     * touch or position update.
     */
    public void setTrimType(int trimType) {
        this.trimType = trimType;
        if (!(leftHandle == null || rightHandle == null)) {
            createHandles(trimType, leftHandle.getPosition(), rightHandle.getPosition());
        }
        pointer.setVisible(false);
        invalidate();
    }

    public void setTrimViewListener(TrimViewListener trimViewListener) {
        listener = trimViewListener;
    }

    public void stopFrameLoading() {
        if (frameLoader != null) {
            frameLoader.stop();
        }
    }

    public void resetHandles() {
        placeHandle(leftHandle, startTrim);
        placeHandle(rightHandle, endTrim);
    }

    /**
     * Swaps the strip between all frames at natural width and the visible frames fitted to width.
     * After the posted scroll, which goes to the given fraction on entry and to 0 on exit, settled
     * is set 300 ms later; it is true only when entering.
     */
    private void setFrameMode(final boolean enabled, final float scrollFraction) {
        frameMode = enabled;
        settled = false;
        if (enabled) {
            restoreTrimHandles();
            frameAdapter.setFitToWidth(false);
            frameAdapter.setFrames(allFrames);
            timelineList.setAdapter(frameAdapter);
        } else {
            clampHandles();
            frameAdapter.setFitToWidth(true);
            frameAdapter.setFrames(frames);
            timelineList.setAdapter(frameAdapter);
        }
        post(new Runnable() {
            public void run() {
                float scrollTarget = 0.0f;
                if (enabled) {
                    scrollTarget = scrollFraction;
                }
                timelineList.scrollToPercentage(scrollTarget, 800);
                postDelayed(new Runnable() {
                    public void run() {
                        settled = enabled;
                    }
                }, 300);
            }
        });
    }

    /**
     * Returns dx unchanged unless the move would break the 502-unit gap; then it returns the exact
     * dx that lands on the limit. With leftBound 50, a span of 1000, duration 10000 and startTrim
     * 2000, the right limit is 300.2, so an edge at 320 moving by -30 gets -19.8.
     */
    private float clampHandleDrag(float dx, TrimHandleBase.HandleSide handleSide) {
        float positionX;
        if (handleSide == TrimHandleBase.HandleSide.RIGHT) {
            float minDistance = ((float) leftBound) + (((float) (startTrim + 502)) / ((float) duration)) * ((float) (rightBound - leftBound));
            if (rightHandle.getPositionX() + dx >= minDistance) {
                return dx;
            }
            positionX = minDistance - rightHandle.getPositionX();
        } else if (handleSide != TrimHandleBase.HandleSide.LEFT) {
            return dx;
        } else {
            float maxDistance = ((float) leftBound) + (((float) (endTrim - 502)) / ((float) duration)) * ((float) (rightBound - leftBound));
            if (leftHandle.getPositionX() + dx <= maxDistance) {
                return dx;
            }
            positionX = maxDistance - leftHandle.getPositionX();
        }
        return positionX;
    }

    public int getStartTrim() {
        return startTrim;
    }

    public int getEndTrim() {
        return endTrim;
    }

    public TrimHandleBase getHandleBtnRight() {
        return rightHandle;
    }

    public TrimHandleBase getHandleBtnLeft() {
        return leftHandle;
    }

    /**
     * Cancels the handles' pending long presses and frees the loader. Nulling the loader also
     * stops a posted frame load.
     */
    protected void onDetachedFromWindow() {
        if (leftHandle != null) {
            leftHandle.release();
            rightHandle.release();
        }
        if (frameLoader != null) {
            frameLoader.release();
            frameLoader = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Layout runs only when the size really differs from the last one seen, because layoutTrack
     * resets both handles.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!(lastWidth == getWidth() && getHeight() == lastHeight)) {
            layoutTrack(getWidth(), getHeight());
        }
        lastWidth = getWidth();
        lastHeight = getHeight();
    }

    public interface TrimViewListener {
        void onEndTrimChanged(int trimTime);

        void onHandleMoved(int trimType, boolean left);

        void onPositionChanged(int time);

        void onStartTrimChanged(int trimTime);

        void onTrimRangeChanged(int startTrim, int endTrim);

        void onTrimUpdated();
    }

    /**
     * Holds one time value; isAnchored compares it for exact equality, and anchorTime starts at 0.
     */
    private static class TapTracker {
        private long anchorTime;

        boolean isAnchored(long time) {
            return time == anchorTime;
        }

        void setAnchor(long time) {
            anchorTime = time;
        }

        void recordTouch(float x, float y) {
            System.currentTimeMillis();
        }
    }
}
