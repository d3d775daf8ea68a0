package com.pribelio.app.ui.editvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import unnamed.DensityUtil;

/**
 * Passes touch events to a listener while one is set, reporting when the finger has moved
 * horizontally past a touch slop.
 */
public class TouchableFrameLayout extends FrameLayout {
  private float lastTouchX;
  private boolean dragging;
  private float totalDeltaX;
  private int touchSlop;

  private TouchListener listener;

  public TouchableFrameLayout(Context context) {
    super(context);
    initTouchSlop();
  }

  public TouchableFrameLayout(
      Context context,
      AttributeSet attrs) {
    super(context, attrs);
    initTouchSlop();
  }

  public TouchableFrameLayout(
      Context context,
      AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initTouchSlop();
  }

  private void initTouchSlop() {
    // Slop is 5 dp converted to pixels, so the drag threshold stays the same physical distance on
    // every screen density.
    touchSlop = DensityUtil.dpToPx(5.0F);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    int action = ev.getAction();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        // Each gesture starts fresh, so the drag state of a previous gesture never carries over.
        totalDeltaX = 0;
        dragging = false;
        lastTouchX = ev.getX();
        break;
      case MotionEvent.ACTION_MOVE:
        float currentX = ev.getX();
        // The horizontal distance is only accumulated until dragging starts
        if (!dragging) {
          totalDeltaX += (currentX - lastTouchX);
        }

        lastTouchX = currentX;
        // Once dragging, totalDeltaX stays frozen. With a slop of 10 px, a down at 100 and a move
        // to 112 start the drag with delta 12, and a later x of 150 reports 138.
        if (!dragging && Math.abs(totalDeltaX) > touchSlop) {
          dragging = true;
        }
        break;
    }

    // While a listener is set it receives every event and true is returned, so children never see
    // touches.
    if (listener != null) {
      listener.onTouch(ev, dragging, lastTouchX - totalDeltaX);
    } else {
      return super.dispatchTouchEvent(ev);
    }
    return true;
  }

  /**
   * Set a callback to send {@link MotionEvent} to the consumer.
   * While a callback is set, the events are not dispatched to the children.
   *
   * @param listener a TouchListener
   */
  public void setTouchableFrameLayoutListener(TouchListener listener) {
    this.listener = listener;
  }

  public interface TouchListener {
    /**
     *
     * @param event motion event
     * @param dragging true once the finger moved horizontally farther than #touchSlop, else false
     * @param x the current x minus the horizontal distance moved before dragging started
     */
    void onTouch(MotionEvent event, boolean dragging, float x);
  }
}
