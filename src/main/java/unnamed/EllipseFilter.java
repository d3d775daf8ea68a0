/*
 * Shader effect that paints up to two elliptical arc outlines, each with a random size, position,
 * start angle and length, over a 2D texture. init must run before the first onDraw, because it
 * creates the Random and the two-slot arrays that randomizeEllipses fills. onOutputSizeChanged
 * keeps aspectRatio at height over width. Each onDraw makes the program current, uploads the
 * uniforms, draws new arcs while enabled is set, and then lets the superclass draw. The fragment
 * shader gives a pixel the arc colour when it falls inside an arc's angular span and inside the
 * ring around that arc's ellipse.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.Random;

public class EllipseFilter extends BaseShaderEffect {

    private Random random;

    private float radiusScale;
    private float thickness;
    private int count;
    private float strength;
    /**
     * Height divided by width of the output, kept at 1 until onOutputSizeChanged gives the real
     * size.
     */
    private float aspectRatio = 1.0f;
    /**
     * Each per-arc array holds two slots. count is at most 2, so the slots always fit, and only
     * the first count entries are uploaded.
     */
    private float[] xRadii;
    private float[] yRadii;
    private float[] xPositions;
    private float[] yPositions;
    private float[] rotations;
    private float[] percents;
    private float[] color;

    /**
     * The defaults are a base radius of 0.01 in texture coordinates, an alpha of 0.75 and black.
     */
    public EllipseFilter() {
        super(SamplerType.SAMPLER_2D);

        setRadiusScale(0.01f);
        setStrength(0.75f);
        setColor(new float[]{0.0f, 0.0f, 0.0f});

        // Ring half-width as a fraction of each radius; nothing here changes it after
        // construction.
        thickness = 0.07f;
    }

    private void randomizeEllipses() {
        // Picks up to two elliptical arcs with random size, position, start angle and length
        count = random.nextInt(3);

        for (int i = 0; i < count; i++) {
            // nextInt(1000)/1000 lies in [0, 0.999], so the factor spans 0.8 to about 1.2. With
            // radiusScale 0.01, a radius falls between 0.008 and about 0.012.
            xRadii[i] = radiusScale * ((float) (random.nextInt(1000)) / 1000.0f * 0.40000004f + 0.8f);
            yRadii[i] = radiusScale * ((float) (random.nextInt(1000)) / 1000.0f * 0.40000004f + 0.8f);

            xPositions[i] = (float) (random.nextInt(1000)) / 1000.0f;
            yPositions[i] = (float) (random.nextInt(1000)) / 1000.0f;

            // Start angle as a fraction of a full turn, in the same units the shader gets from
            // atan divided by 2π.
            rotations[i] = (float) (random.nextInt(1000)) / 1000.0f;
            // Arc length is 0.1 to about 0.5 of a turn. It is never zero, so the shader's division
            // by it stays finite.
            percents[i] = ((float) (random.nextInt(1000)) / 1000.0f * 0.4f + 0.1f);
        }
    }

    /**
     * The glUniform calls write to the program that is current, so onDraw calls use() before this
     * method.
     */
    private void uploadUniforms() {
        GLES20.glUniform1f(getProgram().getLocation("aspectRatio"), aspectRatio);
        GLES20.glUniform1f(getProgram().getLocation("ellipseThickness"), thickness);
        GLES20.glUniform1f(getProgram().getLocation("ellipseStrength"), strength);
        GLES20.glUniform3fv(getProgram().getLocation("ellipseColor"), 1, color, 0);

        // While enabled is false the previous arcs and count are uploaded again. Before the first
        // randomization count is 0 and no arc is drawn.
        if (enabled) {
            randomizeEllipses();
        }

        GLES20.glUniform1i(getProgram().getLocation("ellipseCount"), count);
        // Wrapping with a length of count uploads only the filled slots. When count is 0 these
        // array uploads send nothing.
        GLES20.glUniform1fv(getProgram().getLocation("xRadiusArray"), count, FloatBuffer.wrap(xRadii, 0, count));
        GLES20.glUniform1fv(getProgram().getLocation("yRadiusArray"), count, FloatBuffer.wrap(yRadii, 0, count));
        GLES20.glUniform1fv(getProgram().getLocation("xPositionArray"), count, FloatBuffer.wrap(xPositions, 0, count));
        GLES20.glUniform1fv(getProgram().getLocation("yPositionArray"), count, FloatBuffer.wrap(yPositions, 0, count));
        GLES20.glUniform1fv(getProgram().getLocation("rotationArray"), count, FloatBuffer.wrap(rotations, 0, count));
        GLES20.glUniform1fv(getProgram().getLocation("percentArray"), count, FloatBuffer.wrap(percents, 0, count));
    }

    @Override
    public void init(Context context) {
        super.init(context);
        random = new Random();
        xRadii = new float[2];
        yRadii = new float[2];
        xPositions = new float[2];
        yPositions = new float[2];
        rotations = new float[2];
        percents = new float[2];
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public void setRadiusScale(float radiusScale) {
        this.radiusScale = radiusScale;
    }

    @Override
    public void onOutputSizeChanged(int width, int height, int borderSize) {
        super.onOutputSizeChanged(width, height, borderSize);
        // For example, a 1920×1080 output gives 0.5625. The shader scales the horizontal ring
        // width by this value.
        aspectRatio = (float) height / (float) width;
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer) {
        // The program must be current before the uniform uploads below.
        getProgram().use();
        uploadUniforms();
        super.onDraw(textureId, cubeBuffer);
    }

    /**
     * Keeps the array passed in. glUniform3fv reads its first three values as RGB.
     */
    public void setColor(float[] color) {
        this.color = color;
    }

    @Override
    public String getFragmentShader() {
        // The angle is mapped into [0, 1), and 1 is added when it is below the start, so an arc
        // that starts at 0.9 with length 0.3 also covers angle 0.1 (read as 1.1). Inside that span
        // the pixel is painted when it lies on or outside the inner ellipse (radius times 1 minus
        // thickness) and on or inside the outer one (radius times 1 plus thickness). For example,
        // a y radius of 0.01 gives a vertical ring from 0.0093 to 0.0107. The painted colour is
        // ellipseColor with alpha ellipseStrength, and a later arc overwrites an earlier one.
        return "" +
                "precision highp float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform int ellipseCount;\n" +
                "uniform float xRadiusArray[10];\n" +
                "uniform float yRadiusArray[10];\n" +
                "uniform float xPositionArray[10];\n" +
                "uniform float yPositionArray[10];\n" +
                "uniform float rotationArray[10];\n" +
                "uniform float percentArray[10];\n" +
                "uniform float ellipseStrength;\n" +
                "uniform vec3 ellipseColor;\n" +
                "uniform float ellipseThickness;\n" +
                "uniform float aspectRatio;\n" +
                "vec2 GetEllipticalDistance(vec2 relativeCoord, vec2 radius)\n" +
                "{\n" +
                "    relativeCoord *= relativeCoord;\n" +
                "    vec2 denominator = radius * radius;\n" +
                "    relativeCoord /= denominator;\n" +
                "    return relativeCoord;\n" +
                "}\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
                "    const float M_PI = 3.1415926535897932384626433832795;\n" +
                "    for(int ellipseIndex = 0; ellipseIndex < ellipseCount; ++ellipseIndex)\n" +
                "    {\n" +
                "        float startAngle = rotationArray[ellipseIndex];\n" +
                "        float endAngle = startAngle + percentArray[ellipseIndex];\n" +
                "        vec2 ellipsePosition = vec2(xPositionArray[ellipseIndex], yPositionArray[ellipseIndex]);\n" +
                "        vec2 relativeCoord = vTextureCoord - ellipsePosition;\n" +
                "        float angle = atan(relativeCoord.y, relativeCoord.x) / (2.0 * M_PI);\n" +
                "        if(angle < 0.0) angle += 1.0;\n" + // Conversion to [0.0, 1.0] range
                "        if(angle < startAngle) angle += 1.0;\n" + // Conversion of angle to be in the same domain as start / end angles
                "        float relativePercent = (angle - startAngle) / percentArray[ellipseIndex];\n" +
                "        if(relativePercent >= 0.0 && relativePercent <= 1.0)\n" +
                "        {\n" +
                "            vec2 radius = vec2(xRadiusArray[ellipseIndex], yRadiusArray[ellipseIndex]);\n" +
                "            vec2 denominator = radius * radius;\n" +
                "            float relativeAspectRatio = aspectRatio * (yRadiusArray[ellipseIndex] / xRadiusArray[ellipseIndex]);\n" +
                "            vec2 minRadius = radius - (radius * vec2(ellipseThickness * relativeAspectRatio, ellipseThickness));\n" +
                "            vec2 maxRadius = radius + (radius * vec2(ellipseThickness * relativeAspectRatio, ellipseThickness));\n" +
                "            vec2 minDistance = GetEllipticalDistance(relativeCoord, minRadius);\n" +
                "            vec2 maxDistance = GetEllipticalDistance(relativeCoord, maxRadius);\n" +
                "            if(minDistance.x + minDistance.y >= 1.0 && maxDistance.x + maxDistance.y <= 1.0)\n" +
                "            {\n" +
                "                textureColor = vec4(ellipseColor, ellipseStrength);\n" +
                "            }\n" +
                "        }\n" +
                "    }\n" +
                "    gl_FragColor = textureColor;\n" +
                "}\n";
    }
}
