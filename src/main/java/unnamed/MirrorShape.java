package unnamed;

import java.nio.FloatBuffer;

/**
 * Tilt-shift shape of the MIRROR mode: a sharp band of half-width radius along a line through the
 * centre point, fading into the blurred frame on both sides (the LINEAR fade mirrored at the
 * line). Units as in LinearShape.
 */
public class MirrorShape extends ExcludeCircleFilter {

    private float angle;
    private float softness = 1.0f;

    public MirrorShape() {
        super("mirror");
    }

    @Override
    public String getFragmentShader() {
        return LinearShape.buildShapeShader("float amount = smoothstep(excludeCircleRadius, edge, "
                + "abs(dot(offset, vec2(-sin(shapeAngle), cos(shapeAngle)))));");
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
