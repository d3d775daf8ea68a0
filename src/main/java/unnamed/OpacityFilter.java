/*
 * Keeps the opacity in a field and pushes it to the shader's strength uniform once onAttach has
 * found the uniform's location, so a value given before attach is applied then.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Scales the alpha of every pixel by strength (0 to 1), so a later blended draw shows the image
 * at that opacity.
 */
public class OpacityFilter extends BaseGlFilter {

    /**
     * Only alpha changes: with strength 0.5 an opaque pixel gets alpha 0.5, while its colour
     * channels stay as sampled.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform lowp float strength;\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 color = texture2D(sTexture, vTextureCoord);\n"
            + "    gl_FragColor = vec4(color.rgb, color.a * strength);\n"
            + "}\n";

    private float strength;
    /**
     * Stays -1 until onAttach looks the uniform up, so setStrength only stores the value before
     * then.
     */
    private int strengthLocation = -1;

    public OpacityFilter(float strength) {
        super(SamplerType.SAMPLER_2D);
        this.strength = strength;
    }

    @Override
    public String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        strengthLocation = GLES20.glGetUniformLocation(getProgram().getHandle(), "strength");
        // Sends the value that the constructor or an earlier setStrength stored.
        setStrength(strength);
    }

    public void setStrength(float strength) {
        this.strength = strength;
        if (strengthLocation != -1) {
            setFloat(strengthLocation, strength);
        }
    }

    public float getStrength() {
        return strength;
    }
}
