package unnamed;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Tilt-shift shape of the LINEAR mode: a line through the centre point at the shape's angle.
 * The frame stays sharp below the line and up to the radius above it; further up it fades into
 * the blurred frame over softness times the radius. Radius and distances are in units of the
 * frame height; the angle is in degrees, counter-clockwise.
 */
public class LinearShape extends ExcludeCircleFilter {

    private float angle;
    private float softness = 1.0f;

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

    /**
     * The shader of a shape whose blur amount (0 sharp, 1 blurred) the statement amountCode
     * computes from offset, the pixel's position relative to the centre in frame-height units,
     * and from the uniforms excludeCircleRadius, shapeAngle (radians) and shapeSoftness. With
     * whiteMaskValue 1 the blurred part is shown lightened instead, without the blurred texture.
     */
    static String buildShapeShader(String amountCode) {
        return "precision mediump float;\n"
                + "varying highp vec2 vTextureCoord;\n"
                + "varying highp vec2 vTextureCoord2;\n"
                + "uniform sampler2D sTexture;\n"
                + "uniform sampler2D sTexture2;\n"
                + "uniform vec2 excludeCirclePoint;\n"
                + "uniform float excludeCircleRadius;\n"
                + "uniform float aspectRatio;\n"
                + "uniform int whiteMaskValue;\n"
                + "uniform float shapeAngle;\n"
                + "uniform float shapeSoftness;\n"
                + "void main()\n"
                + "{\n"
                + "    vec2 offset = vTextureCoord - excludeCirclePoint;\n"
                + "    offset.x /= aspectRatio;\n"
                + "    float edge = excludeCircleRadius * (1.0 + shapeSoftness);\n"
                + "    " + amountCode + "\n"
                + "    vec4 sharp = texture2D(sTexture, vTextureCoord);\n"
                + "    if (whiteMaskValue == 1) {\n"
                + "        gl_FragColor = vec4(mix(sharp.rgb, vec3(1.0), amount * 0.5), sharp.a);\n"
                + "    } else {\n"
                + "        gl_FragColor = mix(sharp, texture2D(sTexture2, vTextureCoord2), amount);\n"
                + "    }\n"
                + "}\n";
    }

    @Override
    public String getFragmentShader() {
        return buildShapeShader("float amount = smoothstep(excludeCircleRadius, edge, "
                + "dot(offset, vec2(-sin(shapeAngle), cos(shapeAngle))));");
    }

    /** The width of the fade as a fraction of the radius. */
    @Override
    protected void setRadiusScale(float scale) {
        softness = scale;
    }

    /** The angle in degrees. */
    @Override
    protected void setRadiusValue(float radius) {
        angle = radius;
    }

    /** The angle in degrees (the value given to setExcludeCircle). */
    @Override
    public float getScale() {
        return angle;
    }

    @Override
    public void draw(int textureId, FloatBuffer cubeBuf) {
        uploadShapeUniforms(this, angle, softness);
        super.draw(textureId, cubeBuf);
    }

    static void uploadShapeUniforms(ExcludeCircleFilter shape, float angleDegrees, float softness) {
        shape.getProgram().use();
        GLES20.glUniform1f(shape.getProgram().getLocation("shapeAngle"), (float) Math.toRadians(angleDegrees));
        GLES20.glUniform1f(shape.getProgram().getLocation("shapeSoftness"), softness);
    }
}
