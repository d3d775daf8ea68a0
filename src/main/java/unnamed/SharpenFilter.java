/*
 * Sharpens a 2D texture by weighting each pixel against its four neighbours, one output pixel
 * away. onAttach finds the texelSize uniform and sends the sharpness value. updateTexelSize runs
 * both there and on every output size change, and writes only once the uniform location and a
 * positive output size are both known, so attach and resize may come in either order.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Sharpens with a cross-shaped kernel: the pixel minus its four neighbours, weighted by
 * sharpness. The neighbour distance is one output pixel, so the output size must be known.
 */
public class SharpenFilter extends BaseGlFilter {

    /**
     * The weights sum to one (1 + 4s for the centre, minus s for each of the four neighbours), so
     * flat areas pass unchanged. At sharpness 0.5 the centre counts 3 and each neighbour -0.5. The
     * colour is clamped to 0..1, and alpha is taken from the centre.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform highp vec2 texelSize;\n"
            + "uniform float sharpness;\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 center = texture2D(sTexture, vTextureCoord);\n"
            + "    vec3 left = texture2D(sTexture, vTextureCoord - vec2(texelSize.x, 0.0)).rgb;\n"
            + "    vec3 right = texture2D(sTexture, vTextureCoord + vec2(texelSize.x, 0.0)).rgb;\n"
            + "    vec3 top = texture2D(sTexture, vTextureCoord + vec2(0.0, texelSize.y)).rgb;\n"
            + "    vec3 bottom = texture2D(sTexture, vTextureCoord - vec2(0.0, texelSize.y)).rgb;\n"
            + "    vec3 color = center.rgb * (1.0 + 4.0 * sharpness) - (left + right + top + bottom) * sharpness;\n"
            + "    gl_FragColor = vec4(clamp(color, 0.0, 1.0), center.a);\n"
            + "}\n";

    private float sharpness = 0.5f;
    private int texelSizeLocation = -1;

    public SharpenFilter() {
        super(SamplerType.SAMPLER_2D);
    }

    @Override
    public String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        int program = getProgram().getHandle();
        texelSizeLocation = GLES20.glGetUniformLocation(program, "texelSize");
        setFloat(GLES20.glGetUniformLocation(program, "sharpness"), sharpness);
        updateTexelSize();
    }

    @Override
    public void onOutputSizeChanged(int width, int height, int rotation) {
        super.onOutputSizeChanged(width, height, rotation);
        updateTexelSize();
    }

    private void updateTexelSize() {
        // For a 1920x1080 output this sends (1/1920, 1/1080), which is one pixel step in texture
        // coordinates.
        if (texelSizeLocation != -1 && outputWidth > 0 && outputHeight > 0) {
            setFloatVec2(texelSizeLocation, new float[]{1f / outputWidth, 1f / outputHeight});
        }
    }
}
