package unnamed;

import android.content.Context;
import android.opengl.GLES20;

/**
 * The colour stage of the VHS look: the chroma is smeared sideways (red and blue read a little
 * left and right of the pixel), colours are slightly washed out and warmed, blacks are lifted.
 */
public class ColorFilter extends BaseGlFilter {

    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform float chromaShift;\n"
            + "uniform float saturation;\n"
            + "uniform vec3 tint;\n"
            + "uniform float blackLevel;\n"
            + "const vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 center = texture2D(sTexture, vTextureCoord);\n"
            + "    float red = texture2D(sTexture, vTextureCoord - vec2(chromaShift, 0.0)).r;\n"
            + "    float blue = texture2D(sTexture, vTextureCoord + vec2(chromaShift, 0.0)).b;\n"
            + "    vec3 color = vec3(red, center.g, blue);\n"
            + "    float luminance = dot(color, luminanceWeighting);\n"
            + "    color = mix(vec3(luminance), color, saturation) * tint;\n"
            + "    color = blackLevel + color * (1.0 - blackLevel);\n"
            + "    gl_FragColor = vec4(clamp(color, 0.0, 1.0), center.a);\n"
            + "}\n";

    /** Sideways chroma offset in texture units (0.004 is 4 pixels of a 1000 pixel frame). */
    private float chromaShift = 0.004f;
    private float saturation = 0.8f;
    private float[] tint = {1.05f, 1.0f, 0.92f};
    private float blackLevel = 0.06f;

    public ColorFilter() {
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
        setFloat(GLES20.glGetUniformLocation(program, "chromaShift"), chromaShift);
        setFloat(GLES20.glGetUniformLocation(program, "saturation"), saturation);
        setFloatVec3(GLES20.glGetUniformLocation(program, "tint"), tint);
        setFloat(GLES20.glGetUniformLocation(program, "blackLevel"), blackLevel);
    }
}
