/*
 * Desaturates a texture: the shader blends from each pixel's weighted luminance toward its colour
 * by the saturation uniform and keeps the alpha.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

public class SaturationFilter extends GlFilter {
    private int saturationLocation = -1;

    public SaturationFilter() {
        super(SamplerType.SAMPLER_2D);
        // A stored value of 1 becomes a shader factor of 0, so output starts fully grey.
        super.setSaturation(1);
    }

    @Override
    protected String getShaderBody() {
        return "    lowp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n"
                + "    lowp float luminance = dot(textureColor.rgb, luminanceWeighting);\n"
                + "\n"
                + "    gl_FragColor = vec4(mix(vec3(luminance), textureColor.rgb, saturation), textureColor.w);\n";
    }

    @Override
    protected String getUniformDeclarations() {
        return "uniform lowp float saturation;\n"
                + "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n";
    }

    @Override
    public void setSaturation(float saturation) {
        super.setSaturation(saturation);
        if(saturationLocation != -1) {
            setFloat(saturationLocation, 1.0f - saturation);
        }
    }

    @Override
    public FilterType getFilterType() {
        return FilterType.BW;
    }

    @Override
    public void onInit(Context ctx) {
        super.onInit(ctx);
        // Reapplies the stored value now that the uniform location is known.
        saturationLocation = GLES20.glGetUniformLocation(getProgramId(), "saturation");
        setSaturation(getSaturation());
    }
}
