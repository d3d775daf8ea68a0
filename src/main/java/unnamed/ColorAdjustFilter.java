/*
 * Applies a GL fragment filter that stretches contrast around mid-grey and then scales the red,
 * green and blue channels, all driven by one strength value. onInit looks up the four uniform
 * locations and then re-applies the stored strength. Until that happens, contrastLocation stays at
 * -1, so setStrength only records the value. After init, each setStrength passes runOnDraw a task
 * that uploads the derived uniforms. The shader body and uniform declarations supply the GLSL
 * pieces that the base filter combines.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

public class ColorAdjustFilter extends GlFilter {

    /**
     * -1 marks the state before onInit. The other three locations have no such marker and rely on
     * this check.
     */
    private int contrastLocation = -1;
    private int redLocation;
    private int greenLocation;
    private int blueLocation;

    public ColorAdjustFilter() {
        super(SamplerType.SAMPLER_2D);
        // This calls the base setter directly because no uniform locations exist yet. The value is
        // uploaded later by onInit.
        super.setStrength(1.0f);
    }

    @Override
    public void setStrength(float strength) {
        super.setStrength(strength);
        if (contrastLocation == -1) {
            return;
        }

        // Worked example: strength 1 gives contrast 0.75, red 1.15, green 0.85 and blue 1.
        // Strength 0 gives 1 for all four, which leaves every pixel unchanged.
        final float value = strength;
        runOnDraw(new Runnable() {
            public void run() {
                GLES20.glUniform1f(contrastLocation, 1 - (0.25f * value));
                GLES20.glUniform1f(redLocation, 1 + (0.15f * value));
                GLES20.glUniform1f(greenLocation, 1 - (0.15f * value));
                GLES20.glUniform1f(blueLocation, 1);
                GlUtil.checkGlError("glUniform1f: setFilterValue error.");
            }
        });
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);
        contrastLocation = GLES20.glGetUniformLocation(getProgramId(), "contrast");
        redLocation = GLES20.glGetUniformLocation(getProgramId(), "redAdjustment");
        greenLocation = GLES20.glGetUniformLocation(getProgramId(), "greenAdjustment");
        blueLocation = GLES20.glGetUniformLocation(getProgramId(), "blueAdjustment");

        // Pushes whatever strength was set before the locations were known, now that the guard in
        // setStrength will pass.
        setStrength(getStrength());
    }

    @Override
    protected String getShaderBody() {
        // Each channel c becomes (c - 0.5) * contrast + 0.5. For example, contrast 0.75 maps 1.0
        // to 0.875, and alpha is passed through untouched.
        return "     lowp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
               "     textureColor = vec4(((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), textureColor.w);\n" +
               "     gl_FragColor = vec4(textureColor.r * redAdjustment, textureColor.g * greenAdjustment, textureColor.b * blueAdjustment, textureColor.a);\n";
    }

    @Override
    protected String getUniformDeclarations() {
        return "uniform lowp float contrast;\n" +
               "uniform lowp float redAdjustment;\n" +
               "uniform lowp float greenAdjustment;\n" +
               "uniform lowp float blueAdjustment;\n";
    }

    @Override
    public FilterType getFilterType() {
        return FilterType.PERCI;
    }
}
