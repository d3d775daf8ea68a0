/*
 * Snapping arithmetic: tests whether a value is near a grid line or a point, pulls coordinates
 * onto a reference point per axis, and computes the rotation that reaches the nearest multiple of
 * a base angle. Only snapToAxis uses the axis given at construction.
 */
package unnamed;

import android.graphics.PointF;

public class SnapHelper {
    public enum SnapAxis {
        HORIZONTAL,
        VERTICAL,
        BOTH
    }

    private SnapAxis axis;

    public SnapHelper(SnapAxis axis) {
        this.axis = axis;
    }

    /**
     * Rounds the offset from targetOrigin to the nearest grid multiple and compares magnitudes
     * against gridOrigin plus that offset. For example, value 23, both origins 0 and spacing 10
     * give round(2.3) × 10 = 20 and |20 − 23| = 3, so the result is true for a threshold of at
     * least 3.
     */
    public boolean isNearGrid(float value, float gridOrigin, float targetOrigin, float gridSpacing, float threshold) {
        Logger.debug("___");

        float valueRelativeToGridOrigin = value - targetOrigin;

        float val = Math.round(valueRelativeToGridOrigin / gridSpacing) * gridSpacing;

        if(Math.abs(Math.abs(val) - Math.abs(gridOrigin + valueRelativeToGridOrigin)) <= threshold) {
            Logger.debug("near: " + threshold);
            return true;
        }

        return false;
    }

    public boolean isWithin(float value, float interestPoint, float threshold) {
        return Math.abs(value - interestPoint) <= threshold;
    }

    /**
     * Returns the amount to add to reach the nearest multiple of baseAngle; 50° with base 45
     * rounds to 45, giving −5.
     */
    public float snapAngleDelta(float currentAngleDeg, float startAngleDegReference, float baseAngle, float threshold) {
        float interestAngle = Math.round(currentAngleDeg / baseAngle) * baseAngle;

        Logger.debug("interestAngle: " + interestAngle);
        Logger.debug("currentAngle: " + currentAngleDeg);
        return interestAngle - currentAngleDeg;
    }

    public PointF snapToAxis(PointF referencePoint, PointF pointToSnap, float threshold) {
        // Works on a copy, so neither input point is changed.
        PointF snappedPoint = new PointF(pointToSnap.x, pointToSnap.y);

        // HORIZONTAL leaves x alone, VERTICAL leaves y alone, and BOTH tests both coordinates.
        if(axis != SnapAxis.HORIZONTAL) {
            if(Math.abs(referencePoint.x - pointToSnap.x) <= threshold)
                snappedPoint.x = referencePoint.x;
        }

        if(axis != SnapAxis.VERTICAL) {
            if(Math.abs(referencePoint.y - pointToSnap.y) <= threshold)
                snappedPoint.y = referencePoint.y;
        }


        return snappedPoint;
    }

    public float snapIfClose(float value, float interestPoint, float threshold) {
        if(Math.abs(value - interestPoint) <= threshold)
            return interestPoint;
        return value;
    }
}
