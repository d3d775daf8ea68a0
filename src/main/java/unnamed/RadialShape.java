package unnamed;

import java.nio.FloatBuffer;

/**
 * Tilt-shift shape of the RADIAL mode: a sharp circle of the radius around the centre point,
 * fading into the blurred frame outside it. A circle looks the same at any angle, so the angle is
 * only kept to be handed on when the mode changes. Units as in LinearShape.
 */
public class RadialShape extends ExcludeCircleFilter {

    private float angle;
    private float softness = 1.0f;

    public RadialShape() {
        super("radial");
    }

    @Override
    public String getFragmentShader() {
        return LinearShape.buildShapeShader("float amount = smoothstep(excludeCircleRadius, edge, length(offset));");
    }

    @Override
    protected void setRadiusScale(float scale) {
        softness = scale;
    }

    @Override
    protected void setRadiusValue(float radius) {
        angle = radius;
    }

    @Override
    public float getScale() {
        return angle;
    }

    @Override
    public void draw(int textureId, FloatBuffer cubeBuf) {
        LinearShape.uploadShapeUniforms(this, angle, softness);
        super.draw(textureId, cubeBuf);
    }
}
