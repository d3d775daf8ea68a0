/*
 * Tints a 2D texture toward a vignette colour according to each pixel's distance from a centre
 * point. The four settings live both in fields and in shader uniforms. Each setter stores its
 * value, but it writes the uniform only after init has found that uniform's location. Init then
 * pushes every stored value, so settings made before init still reach the shader.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Vignette filter that blends toward a color with the distance from a center point.
 */

public class ColorVignetteFilter extends DrawProgram {
    /**
     * Each location stays -1 until init looks it up. GLES20 also returns -1 when the shader lacks
     * the uniform, and the setters skip the upload in that case.
     */
    private int vignetteCenterLoc = -1;
    private int vignetteColorLoc = -1;
    private int vignetteStartLoc = -1;
    private int vignetteEndLoc = -1;

    /**
     * Defaults: the centre of the frame, black, and a blend that starts at distance 0.3 and
     * reaches full colour at 0.75, in texture coordinates.
     */
    private float[] center = new float[]{0.5f, 0.5f};
    private float[] color = new float[]{0.0f, 0.0f, 0.0f};
    private float start = 0.3f;
    private float end = 0.75f;

    public ColorVignetteFilter() {
        super(SamplerType.SAMPLER_2D);
    }

    @Override
    public void init(Context context) {
        // super.init runs first because the uniform lookups below read getProgramId.
        super.init(context);
        vignetteCenterLoc = GLES20.glGetUniformLocation(getProgramId(), "vignetteCenter");
        vignetteColorLoc = GLES20.glGetUniformLocation(getProgramId(), "vignetteColor");
        vignetteStartLoc = GLES20.glGetUniformLocation(getProgramId(), "vignetteStart");
        vignetteEndLoc = GLES20.glGetUniformLocation(getProgramId(), "vignetteEnd");

        setCenter(center);
        setColor(color);
        setStart(start);
        setEnd(end);
    }

    /**
     * Set the color of the vignette
     * @param color the float[] for the color, values range 0 to 1
     */
    public void setColor(float[] color) {
        this.color = color;
        if (vignetteColorLoc != -1)
            setFloatVec3(vignetteColorLoc, color);
    }

    public void setEnd(float end) {
        this.end = end;
        if (vignetteEndLoc != -1)
            setFloat(vignetteEndLoc, end);
    }

    public void setStart(float start) {
        this.start = start;
        if (vignetteStartLoc != -1)
            setFloat(vignetteStartLoc, start);
    }

    /**
     * Set the center of the vignette point, normalized
     * @param center a float array with normalized coordinates (0 to 1)
     */
    public void setCenter(float[] center) {
        this.center = center;
        if (vignetteCenterLoc != -1)
            setFloatVec2(vignetteCenterLoc, center);
    }


    @Override
    public String getFragmentShader() {
        // Per pixel, percent = smoothstep(start, end, distance). With the defaults, a pixel 0.525
        // from the centre is halfway, so it gets an equal mix of its own colour and the vignette
        // colour. A pixel at 0.3 or nearer is unchanged, and one at 0.75 or beyond is fully
        // tinted. Alpha is always 1.
        return " uniform sampler2D sTexture;\n" +
                " varying highp vec2 vTextureCoord;\n" +
                " \n" +
                " uniform lowp vec2 vignetteCenter;\n" +
                " uniform lowp vec3 vignetteColor;\n" +
                " uniform highp float vignetteStart;\n" +
                " uniform highp float vignetteEnd;\n" +
                " \n" +
                " void main()\n" +
                " {\n" +
                "     /*\n" +
                "     lowp vec3 rgb = texture2D(sTexture, vTextureCoord).rgb;\n" +
                "     lowp float d = distance(vTextureCoord, vec2(0.5,0.5));\n" +
                "     rgb *= (1.0 - smoothstep(vignetteStart, vignetteEnd, d));\n" +
                "     gl_FragColor = vec4(vec3(rgb),1.0);\n" +
                "      */\n" +
                "     \n" +
                "     lowp vec3 rgb = texture2D(sTexture, vTextureCoord).rgb;\n" +
                "     lowp float d = distance(vTextureCoord, vec2(vignetteCenter.x, vignetteCenter.y));\n" +
                "     lowp float percent = smoothstep(vignetteStart, vignetteEnd, d);\n" +
                "     gl_FragColor = vec4(mix(rgb.x, vignetteColor.x, percent), mix(rgb.y, vignetteColor.y, percent), mix(rgb.z, vignetteColor.z, percent), 1.0);\n" +
                " }";
    }
}
