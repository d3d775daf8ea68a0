package unnamed;

/**
 * Tilt-shift shape of the LINEAR mode: a line through the centre point at the shape's angle.
 * The frame stays sharp below the line and up to the radius above it; further up it fades into
 * the blurred frame over softness times the radius. Radius and distances are in units of the
 * frame height; the angle is in degrees, counter-clockwise.
 */
public class LinearShape extends TiltShiftShape {

    public LinearShape() {
        super("linear");
    }

    /**
     * The shape angle in a clip's stored frame that matches angle 0 in a preview turned by
     * orientation degrees: the turn undone, in 0..360.
     */
    public static float getRotationAngle(int orientation) {
        return ((-orientation % 360) + 360) % 360;
    }

    @Override
    protected String getAmountCode() {
        return "float amount = smoothstep(excludeCircleRadius, edge, "
                + "dot(offset, vec2(-sin(shapeAngle), cos(shapeAngle))));";
    }
}
