package unnamed;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A tilt-shift shape around the centre point: how far a pixel lies from the sharp part decides,
 * through {@link #getAmountCode()}, how much of the blurred frame it shows. The value given to
 * setExcludeCircle is the shape's angle in degrees, counter-clockwise, and the radius scale the
 * width of the fade as a fraction of the radius. Radius and distances are in units of the frame
 * height.
 */
public abstract class TiltShiftShape extends ExcludeCircleFilter {

    private float angle;
    private float softness = 1.0f;

    protected TiltShiftShape(String name) {
        super(name);
    }

    /**
     * The GLSL statement that computes the blur amount (0 sharp, 1 blurred) from offset, the
     * pixel's position relative to the centre in frame-height units, and from
     * excludeCircleRadius, edge (where the fade ends), shapeAngle (radians) and shapeSoftness.
     */
    protected abstract String getAmountCode();

    /**
     * With whiteMaskValue 1 the blurred part is shown lightened instead, without the blurred
     * texture.
     */
    @Override
    public String getFragmentShader() {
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
                + "    " + getAmountCode() + "\n"
                + "    vec4 sharp = texture2D(sTexture, vTextureCoord);\n"
                + "    if (whiteMaskValue == 1) {\n"
                + "        gl_FragColor = vec4(mix(sharp.rgb, vec3(1.0), amount * 0.5), sharp.a);\n"
                + "    } else {\n"
                + "        gl_FragColor = mix(sharp, texture2D(sTexture2, vTextureCoord2), amount);\n"
                + "    }\n"
                + "}\n";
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
        getProgram().use();
        GLES20.glUniform1f(getProgram().getLocation("shapeAngle"), (float) Math.toRadians(angle));
        GLES20.glUniform1f(getProgram().getLocation("shapeSoftness"), softness);
        super.draw(textureId, cubeBuf);
    }
}
