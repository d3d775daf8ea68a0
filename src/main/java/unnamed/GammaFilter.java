/*
 * A fragment filter that adjusts saturation, contrast and gamma of a 2D texture together from a
 * single intensity value. onInit looks up the three uniform locations and then replays the stored
 * intensity. setIntensity queues the uniform writes with runOnDraw only once the gamma location is
 * known.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

public class GammaFilter extends GlFilter {

    private int gammaLocation = -1;
    private int contrastLocation;
    private int saturationLocation;

    public GammaFilter() {
        super(SamplerType.SAMPLER_2D);
        // Calls the base setter directly, storing intensity 1 without queuing GL work before the
        // program exists.
        super.setIntensity(1);
    }

    @Override
    public FilterType getFilterType() {
        return FilterType.LUMI;
    }

    @Override
    public void setIntensity(final float intensity) {
        super.setIntensity(intensity);

        if (gammaLocation != -1) {
            // With value = 1 - intensity, intensity 1 gives gamma 0.49, contrast 0.99 and
            // saturation 2, while intensity 0 gives gamma 1.0, contrast 1.09 and saturation 1.
            final float value = 1 - intensity;
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    GLES20.glUniform1f(gammaLocation, 0.49f + 0.51f * value);
                    GLES20.glUniform1f(contrastLocation, 0.99f + 0.1f * value);
                    GLES20.glUniform1f(saturationLocation, 2 - 1 * value);
                    GlUtil.checkGlError("glUniform1f: setFilterValue error.");
                }
            });
        }
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);
        gammaLocation = GLES20.glGetUniformLocation(getProgramId(), "gamma");
        contrastLocation = GLES20.glGetUniformLocation(getProgramId(), "contrast");
        saturationLocation = GLES20.glGetUniformLocation(getProgramId(), "saturation");
        setIntensity(getIntensity());
    }

    @Override
    protected String getShaderBody() {
        // The order matters: saturation first mixes toward the luminance grey, then contrast
        // scales around 0.5, then gamma is applied with pow.
        return "   lowp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n\n"
                + "   lowp float luminance = dot(textureColor.rgb, luminanceWeighting);\n"
                + "   textureColor = vec4(mix(vec3(luminance), textureColor.rgb, saturation), textureColor.w);\n"
                + "   textureColor = vec4(((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), textureColor.w);\n"
                + "   gl_FragColor = vec4(pow(textureColor.rgb, vec3(gamma)), textureColor.w);\n";
    }

    @Override
    protected String getUniformDeclarations() {
        return "uniform lowp float gamma;\n" +
                "uniform lowp float contrast;\n" +
                "uniform lowp float saturation;\n" +
                "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n";
    }
}
