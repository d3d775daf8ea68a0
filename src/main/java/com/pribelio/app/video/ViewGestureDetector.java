/*
 * Turns raw touch events into pan, zoom, rotate, drag, fling and tap callbacks. handleTouch passes
 * every event to a rotation detector and a scale detector, then follows one active pointer and
 * reports single-finger movement as pan deltas. Points sent to onDrag and onFling are shifted by
 * the view's position when a view is set. Rotation is held back until the accumulated angle passes
 * 8 degrees, and a second up within the double-tap timeout calls the tap listener's onReady.
 */
package com.pribelio.app.video;

import android.content.Context;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import unnamed.RotationGestureDetector;

public class ViewGestureDetector {
    private ScaleGestureDetector scaleDetector;

    private RotationGestureDetector rotationDetector;

    private View view;

    private VideoView.GestureListener gestureListener;

    private VideoView.VideoViewListener tapListener;

    /**
     * Last position of the active pointer in event coordinates; pan deltas are measured from it.
     */
    private float lastX;
    private float lastY;
    /**
     * -1 while no pointer is down.
     */
    private int activePointerId = -1;
    /**
     * Uptime of the previous ACTION_UP, 0 when there is none, or -1 right after a double tap
     * fired, so the next up becomes 0 and cannot pair with it.
     */
    private long lastTapUpTime;
    /**
     * Set once rotation passes the threshold and kept until ACTION_UP, so small angles later in
     * the same gesture are still reported.
     */
    private boolean rotating;
    private long downTime;
    /**
     * Reused for every converted point, so its values must be read before the next conversion.
     */
    private PointF tempPoint = new PointF();

    public ViewGestureDetector(Context context,
                               VideoView.GestureListener listener,
                               VideoView.VideoViewListener tapListener) {
        this.gestureListener = listener;
        this.tapListener = tapListener;
        initDetectors(context);
    }

    public void setGestureListener(VideoView.GestureListener listener) {
        this.gestureListener = listener;
    }

    public void setTapListener(VideoView.VideoViewListener listener) {
        this.tapListener = listener;
    }

    public void setView(View view) {
        this.view = view;
    }

    private void initDetectors(Context context) {
        rotationDetector = new RotationGestureDetector(
                new RotationGestureDetector.OnRotationGestureListener() {
                    @Override
                    public void onRotation(RotationGestureDetector rotationDetector) {
                        float rotation = rotationDetector.getAccumulatedRotation();

                        // Rotation starts only after it exceeds 8 degrees either way
                        if (rotating || rotation <= -8. || rotation >= 8.) {
                            rotating = true;
                            // Once rotating, the detector's getRotation value is passed on, not
                            // the accumulated total.
                            float rotationInDegrees = rotationDetector.getRotation();

                            if (gestureListener != null) {
                                gestureListener.onRotate(rotationInDegrees);
                            }
                        } else {
                            rotating = false;
                            ViewGestureDetector.this.rotationDetector.reset();
                        }
                    }
                });

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector
                .SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Returning false when no listener is set makes the scale detector keep
                // accumulating the scale factor instead of resetting it.
                if (gestureListener != null) {
                    gestureListener.onZoom(detector.getScaleFactor());

                    return true;
                }

                return false;
            }
        });
    }

    public boolean handleTouch(MotionEvent event) {
        // Both detectors see every event, including the actions the switch ignores.
        rotationDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                downTime = SystemClock.uptimeMillis();

                final float x = event.getX();
                final float y = event.getY();
                lastX = x;
                lastY = y;

                // The first finger down becomes the pointer that pans follow.
                activePointerId = event.getPointerId(0);


                if (gestureListener != null) {
                    PointF p = toViewCoordinates(x, y);

                    gestureListener.onDrag(p.x, p.y);
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = event.findPointerIndex(activePointerId);
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);

                // Pan is reported only with one pointer, but lastX and lastY still follow the
                // active pointer during multi-touch, so the next pan starts from its current
                // place.
                if (event.getPointerCount() < 2) {
                    final float dX = x - lastX;
                    final float dY = y - lastY;

                    if (gestureListener != null) {
                        gestureListener.onPan(dX, dY);
                    }
                }

                lastX = x;
                lastY = y;


                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex);

                if (pointerId == activePointerId) {
                    // This was our active pointer going up.
                    // Choose a new active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

                    lastX = event.getX(newPointerIndex);
                    lastY = event.getY(newPointerIndex);

                    activePointerId = event.getPointerId(newPointerIndex);
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger going down ends the current gesture for the listener.
                if (gestureListener != null) {
                    gestureListener.onGestureEnd();
                }

                break;
            }

            case MotionEvent.ACTION_UP: {
                activePointerId = -1;

                // An up within the tap timeout of its down calls onGestureStart.
                if (SystemClock.uptimeMillis() -
                        downTime <= ViewConfiguration.getTapTimeout()) {
                    if (gestureListener != null) {
                        gestureListener.onGestureStart();
                    }
                }

                if (SystemClock.uptimeMillis() -
                        lastTapUpTime <= ViewConfiguration.getDoubleTapTimeout()) {
                    if (tapListener != null) {
                        lastTapUpTime = -1;

                        tapListener.onReady();
                    }
                }

                // Fling reports the last tracked position, not a velocity.
                if (gestureListener != null) {
                    PointF p = toViewCoordinates(lastX, lastY);

                    gestureListener.onFling(p.x, p.y);
                }

                lastTapUpTime = lastTapUpTime >= 0 ? SystemClock.uptimeMillis() : 0;

                rotating = false;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                activePointerId = -1;
                break;
            }
        }

        return true;
    }

    /**
     * Subtracts the view's x and y from the point; with no view, the point is returned unchanged.
     * Either way the result is the shared tempPoint.
     */
    private PointF toViewCoordinates(float l, float t) {
        if (view == null) {
            tempPoint.set(l, t);
        } else {
            tempPoint.set(l - view.getX(), t - view.getY());
        }

        return tempPoint;
    }
}
