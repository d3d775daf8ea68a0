/*
 * Draws a horizontal slider whose knob position stands for a zoom level from 0 to 1 and lets the
 * user drag it. onLayout derives the knob radii and the track padding from the view height, and
 * getToggleCenterPosition maps zoomLevel onto the track between the two paddings for both drawing
 * and hit testing. The touch listener set at construction starts a drag only when the down lands
 * near the knob, turns each move within the track back into zoomLevel, reports it to the listener
 * and redraws; setZoomLevel moves the knob without notifying the listener.
 */
package com.pribelio.app.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.f2bmp4.videoeditor.R;

public class CameraZoomControlView extends View {

  private Paint trackPaint;
  private Paint knobPaint;
  // Clears the inner part of the knob, leaving a ring
  private Paint knobClearPaint;

  /**
   * Sizes in pixels, all zero until onLayout sees a non-empty size.
   */
  private int outerRadius = 0;
  private int innerRadius = 0;
  private int horizontalPadding = 0;

  /**
   * Fraction of the track, 0 at the left end and 1 at the right; drags keep it in that range.
   */
  private float zoomLevel = 0f;

  private boolean dragging = false;

  private ZoomLevelListener zoomLevelListener;

  public CameraZoomControlView(Context context) {
    super(context);
    initPaints(context);
  }

  private float getToggleCenterPosition() {
    // Example: width 500, padding 39 and zoomLevel 0.5 give 39 + 422 * 0.5 = 250.
    return (float) horizontalPadding + (getWidth() - horizontalPadding * 2) * zoomLevel;
  }

  public float getCurrentZoomLevel() {
    return zoomLevel;
  }

  @Override
  public void onDraw(Canvas canvas) {
    float toggleCenter = getToggleCenterPosition();

    // Order matters: the clear circle is drawn last so it erases the knob fill and the track
    // beneath it, leaving only the ring.
    canvas.drawLine(horizontalPadding, getHeight() / 2, getWidth() - horizontalPadding, getHeight() / 2, trackPaint);
    canvas.drawCircle(toggleCenter, getHeight() / 2, outerRadius, knobPaint);
    canvas.drawCircle(toggleCenter, getHeight() / 2, innerRadius, knobClearPaint);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int width = right - left;
    int height = bottom - top;
    if (width > 0 && height > 0) {
      // Knob radius is 78% of half the height
      outerRadius = (int) ((height / 2) * 0.78);
      // Example: height 100 gives outerRadius 50 * 0.78 = 39 and innerRadius (int) 33.15 = 33; a
      // padding of 39 keeps the whole knob inside the view at both ends.
      innerRadius = (int) (outerRadius * 0.85);
      horizontalPadding = outerRadius;
      invalidate();
    }
  }

  public void setZoomLevel(float zoomLevel) {
    // Unlike a drag, this does not call the zoom listener.
    this.zoomLevel = zoomLevel;
    invalidate();
  }

  public void setZoomLevelChangedListener(ZoomLevelListener l) {
    zoomLevelListener = l;
  }

  private void initPaints(Context context) {
    trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    trackPaint.setColor(getResources().getColor(R.color.gray_semi_transparent));
    trackPaint.setStrokeWidth(14);
    trackPaint.setStrokeCap(Paint.Cap.ROUND);

    knobClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    knobClearPaint.setColor(getResources().getColor(R.color.black));
    knobClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    knobPaint.setColor(getResources().getColor(R.color.camera_primary));

    setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          float toggleCenter = getToggleCenterPosition();
          // The hit area reaches twice the knob radius either side of its center, 78 px each way
          // when outerRadius is 39.
          if (event.getX() >= toggleCenter - outerRadius * 2 && event.getX() <= toggleCenter + outerRadius * 2) {
            dragging = true;
            return true;
          }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
          if (!dragging) {
            return false;
          }
          // Moves beyond the track ends are ignored rather than clamped, so the knob stays where
          // the last in-range move left it.
          if (event.getX() < horizontalPadding || event.getX() > (getWidth() - horizontalPadding)) {
            return false;
          }

          // Inverse of getToggleCenterPosition: x = 250 with padding 39 and width 500 gives (250 -
          // 39) / 422 = 0.5.
          zoomLevel = (event.getX() - horizontalPadding) / (getWidth() - (horizontalPadding * 2));
          if (zoomLevelListener != null) {
            zoomLevelListener.onZoomLevelChanged(zoomLevel);
          }
          invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          // Ends the drag so later moves are ignored until a new down lands on the knob.
          dragging = false;
          return true;
        }
        return false;
      }
    });
  }

  public CameraZoomControlView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints(context);
  }

  public CameraZoomControlView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaints(context);
  }

  public interface ZoomLevelListener {

    void onZoomLevelChanged(float zoomLevel);

  }

}
