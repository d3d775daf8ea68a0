package unnamed;

/**
 * Tilt-shift shape of the MIRROR mode: a sharp band of half-width radius along a line through the
 * centre point, fading into the blurred frame on both sides (the LINEAR fade mirrored at the
 * line). Units as in LinearShape.
 */
public class MirrorShape extends TiltShiftShape {

    public MirrorShape() {
        super("mirror");
    }

    @Override
    protected String getAmountCode() {
        return "float amount = smoothstep(excludeCircleRadius, edge, "
                + "abs(dot(offset, vec2(-sin(shapeAngle), cos(shapeAngle)))));";
    }
}
