/*
 * Turns two-finger touch streams into rotation angles. The first pointer is recorded on the first
 * down and the second on the next pointer down, which also captures baseline positions and clears
 * the running total. Each move with both pointers known computes the change in the angle of the
 * line between them, adds it to the total, stores the new positions and notifies the listener.
 */
package unnamed;

import android.view.MotionEvent;

public class RotationGestureDetector {
    private int firstPointerId;
    private int secondPointerId;
    private float rotation;
    /**
     * Sum of per-move angles since the second pointer went down; reset on each pointer down.
     */
    private float accumulatedRotation;
    private float prevSecondY;
    private float prevSecondX;
    private float prevFirstX;
    private float prevFirstY;
    private OnRotationGestureListener listener;


    public RotationGestureDetector(OnRotationGestureListener mListener) {
        listener = mListener;
        firstPointerId = -1;
        secondPointerId = -1;
    }

    /**
     * Angle of the first-to-second pointer vector before minus after, in degrees, wrapped into
     * -180 to 180. For example, from (1,0) to (0,1) gives 0 - 90 = -90; from 179° to -179° gives
     * 358, wrapped to -2.
     */
    private static float computeAngle(float prevSecondX, float prevSecondY, float prevFirstX, float prevFirstY, float secondX, float secondY, float firstX, float firstY) {
        float x = prevSecondX - prevFirstX;
        float y = prevSecondY - prevFirstY;
        float prev = (float) Math.atan2(y, x);
        x = secondX - firstX;
        y = secondY - firstY;
        float curr = (float) Math.atan2(y, x);
        float angle = (float) Math.toDegrees(prev - curr) % 360;
        if (angle < -180.f)
            angle += 360.0f;
        if (angle > 180.f)
            angle -= 360.0f;
        return angle;
    }

    public float getAccumulatedRotation() {
        return accumulatedRotation;
    }

    public float getRotation() {
        return rotation;
    }

    public void reset() {
    }

    public boolean onTouchEvent(MotionEvent event) {
        // findPointerIndex returns -1 when an id is missing from the event, and getX or getY then
        // throws IllegalArgumentException; this is reported and the event is not consumed.
        try {
            return handleTouch(event);
        } catch (IllegalArgumentException pe) {
            ErrorReporter.getInstance().report(pe, RotationGestureDetector.class.getSimpleName());
            pe.printStackTrace();
        }
        return false;
    }

    private boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                //first finger down only
                firstPointerId = event.getPointerId(event.getActionIndex());
                break;
            // A further pointer down replaces the second pointer and restarts the baseline.
            case MotionEvent.ACTION_POINTER_DOWN:
                secondPointerId = event.getPointerId(event.getActionIndex());

                prevFirstX = event.getX(event.findPointerIndex(firstPointerId));
                prevFirstY = event.getY(event.findPointerIndex(firstPointerId));
                prevSecondX = event.getX(event.findPointerIndex(secondPointerId));
                prevSecondY = event.getY(event.findPointerIndex(secondPointerId));

                accumulatedRotation = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2 && firstPointerId != -1 && secondPointerId != -1) {
                    float currFirstX = event.getX(event.findPointerIndex(firstPointerId));
                    float currFirstY = event.getY(event.findPointerIndex(firstPointerId));
                    float currSecondX = event.getX(event.findPointerIndex(secondPointerId));
                    float currSecondY = event.getY(event.findPointerIndex(secondPointerId));

                    rotation = computeAngle(prevSecondX, prevSecondY, prevFirstX, prevFirstY, currSecondX, currSecondY, currFirstX, currFirstY);
                    accumulatedRotation += rotation;
                    prevFirstX = currFirstX;
                    prevFirstY = currFirstY;
                    prevSecondX = currSecondX;
                    prevSecondY = currSecondY;

                    if (listener != null) {
                        listener.onRotation(this);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Any pointer going up clears the second id, which stops rotation updates until
                // another pointer goes down.
                secondPointerId = -1;
                break;
            case MotionEvent.ACTION_UP:
                firstPointerId = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                firstPointerId = -1;
                break;
        }
        // All events are consumed so the stream keeps arriving.
        return true;
    }

    public interface OnRotationGestureListener {
        void onRotation(RotationGestureDetector rotationDetector);
    }


}
