/*
 * Draws an animated square focus marker where the user taps a camera preview. Touches reach it
 * only through a listener passed to setOnTouchListener, which is wrapped: the wrapper records the
 * down position and, on up, starts the marker animation when the finger moved less than the touch
 * slop on both axes and the passed listener returned true. The animator drives focusSize and
 * redraws each frame, and its end callback clears the drawing flag so onDraw stops painting the
 * square.
 */
package com.pribelio.app.ui.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.f2bmp4.videoeditor.R;

import unnamed.DensityUtil;

public class CameraFocusView extends View {

  /**
   * Half-side of the square in pixels at animation start and end, so the square shrinks from 68 dp
   * to 48 dp across.
   */
  private static final int FOCUS_SIZE_START = DensityUtil.dpToPx(34.0F);
  private static final int FOCUS_SIZE_END = DensityUtil.dpToPx(24.0F);

  /**
   * True from startFocusAnimation until the animator ends or is cancelled; onDraw paints only
   * while it is set.
   */
  private boolean drawing;
  private Paint focusPaint;

  // How big the square is sized, measured from center of square to middle of border
  private float focusSize;
  private float focusX;
  private float focusY;

  private ValueAnimator sizeAnimator;

  // We use this to determine if the user is scrolling the camera image instead of tapping to focus
  private float touchDownX, touchDownY;
  private int touchSlop;

  public CameraFocusView(Context context) {
    super(context);
    initialize(context);
  }

  public CameraFocusView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  public CameraFocusView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize(context);
  }

  private void initialize(Context context) {
    setBackgroundColor(Color.TRANSPARENT);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    focusPaint.setColor(getResources().getColor(R.color.camera_primary));
    focusPaint.setStyle(Paint.Style.STROKE);
    focusPaint.setStrokeWidth(DensityUtil.dpToPx(1.0F));

    // END appears twice so the keyframes fall at 0, 0.5 and 1: the square shrinks during the first
    // 250 ms and holds its final size for the remaining 250 ms.
    sizeAnimator = ValueAnimator.ofFloat(FOCUS_SIZE_START, FOCUS_SIZE_END, FOCUS_SIZE_END);
    sizeAnimator.setDuration(500);
    sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        focusSize = (Float) animation.getAnimatedValue();
        invalidate();
      }
    });
    sizeAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        // Resets the size before the first update so no frame uses the size left from the previous
        // run.
        focusSize = FOCUS_SIZE_START;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        drawing = false;
      }
    });
  }

  @Override
  protected void onDetachedFromWindow() {
    // Stops updates that would keep invalidating a view no longer attached.
    if (sizeAnimator != null && sizeAnimator.isRunning()) {
      sizeAnimator.cancel();
    }
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (drawing) {
      canvas.drawRect(focusX - focusSize, focusY - focusSize, focusX + focusSize, focusY + focusSize, focusPaint);
    }
  }

  @Override
  public void setOnTouchListener(final OnTouchListener listener) {
    super.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // The passed listener runs first and its result is returned unchanged, so this wrapper
        // never alters which touches are consumed.
        boolean output = listener.onTouch(v, event);

        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            touchDownX = event.getX();
            touchDownY = event.getY();
            break;
          case MotionEvent.ACTION_UP:
            float x = event.getX();
            float y = event.getY();
            // Example: with a slop of 16 px, down at (100, 100) and up at (110, 95) is a tap; up
            // at (120, 100) is not.
            boolean isTap = (Math.abs(x - touchDownX) < touchSlop) && (Math.abs(y - touchDownY) < touchSlop);
            if (output && isTap) {
              startFocusAnimation(x, y);
            }
            break;
        }

        return output;
      }
    });
  }

  private void startFocusAnimation(float x, float y) {
    // cancel fires onAnimationEnd, which clears drawing, so drawing must be set after the cancel
    // or a quick second tap would draw nothing.
    if (sizeAnimator.isRunning()) {
      sizeAnimator.cancel();
    }
    drawing = true;
    focusX = x;
    focusY = y;
    sizeAnimator.start();
  }

}
