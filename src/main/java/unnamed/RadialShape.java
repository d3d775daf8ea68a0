package unnamed;

/**
 * Tilt-shift shape of the RADIAL mode: a sharp circle of the radius around the centre point,
 * fading into the blurred frame outside it. A circle looks the same at any angle, so the angle is
 * only kept to be handed on when the mode changes. Units as in LinearShape.
 */
public class RadialShape extends TiltShiftShape {

    public RadialShape() {
        super("radial");
    }

    @Override
    protected String getAmountCode() {
        return "float amount = smoothstep(excludeCircleRadius, edge, length(offset));";
    }
}
