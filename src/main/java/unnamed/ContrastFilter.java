/*
 * OpenGL fragment filter that raises contrast around mid-grey while scaling down the blue channel,
 * both driven by one filter value. onInit looks up the two uniform locations and replays the
 * current value. After that, each setFilterValue queues the uniform writes through runOnDraw.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

public class ContrastFilter extends GlFilter {
    /**
     * A value of -1 means onInit has not run; until then setFilterValue only stores the value.
     */
    private int contrastLocation = -1;
    private int blueLocation;

    public ContrastFilter() {
        super(SamplerType.SAMPLER_2D);

        super.setFilterValue(1f);
    }

    @Override
    public FilterType getFilterType() {
        return FilterType.TUMBO;
    }

    @Override
    public void setFilterValue(final float value) {
        super.setFilterValue(value);

        if (contrastLocation != -1) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    // A value of 1 gives contrast 1.25 and blue 0.75, so the constructor's default
                    // applies both shifts; 0 leaves colours unchanged.
                    GLES20.glUniform1f(contrastLocation, 1.0f + value * 0.25f);
                    GLES20.glUniform1f(blueLocation, 1.0f - value * 0.25f);
                    GlUtil.checkGlError("glUniform1f: setFilterValue error.");
                }
            });
        }
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);

        contrastLocation = GLES20.glGetUniformLocation(getProgramId(), "contrast");
        blueLocation = GLES20.glGetUniformLocation(getProgramId(), "blue");

        setFilterValue(getFilterValue());
    }

    @Override
    protected String getShaderBody() {
        return "highp float red = 1.0;\n" +
                "highp float green = 1.0;\n" +
                "\n" +
                "     lowp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
                "\n" +
                "     textureColor = vec4(textureColor.r * red, textureColor.g * green, textureColor.b * blue, textureColor.a);\n" +
                "     gl_FragColor = vec4(((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), textureColor.w);\n";
    }

    @Override
    protected String getUniformDeclarations() {
        // These names must match the lookups in onInit; a name missing from the program makes
        // glGetUniformLocation return -1.
        return "uniform lowp float contrast;\n" +
                "uniform highp float blue;\n";
    }
}
