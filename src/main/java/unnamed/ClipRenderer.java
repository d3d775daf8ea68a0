package unnamed;

import android.opengl.GLES20;

/**
 * A filter that draws the project's clips one after the other and stays in use through transition
 * clips: where a plain filter stands aside for a transition, this one keeps drawing and fades the
 * transition's picture in from black over its first {@link #FADE_FRAMES} frames.
 */
public class ClipRenderer extends BaseGlFilter {

    /** Length of the fade at the start of a transition, in frames (half a second at 30 fps). */
    static final int FADE_FRAMES = 15;

    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform float uBrightness;\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 color = texture2D(sTexture, vTextureCoord);\n"
            + "    gl_FragColor = vec4(color.rgb * uBrightness, color.a);\n"
            + "}\n";

    private volatile boolean inTransition;
    private int transitionStartFrame;

    public ClipRenderer(SamplerType samplerType) {
        super(samplerType);
    }

    @Override
    public String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    /** A transition clip begins: keep drawing, fading in from black. */
    @Override
    public void startTransition() {
        if (!inTransition) {
            inTransition = true;
            transitionStartFrame = currentFrame;
        }
    }

    @Override
    public void endTransition() {
        inTransition = false;
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        float brightness = 1f;
        if (inTransition) {
            int framesIn = currentFrame - transitionStartFrame;
            brightness = Math.min(1f, Math.max(0f, framesIn / (float) FADE_FRAMES));
        }
        GLES20.glUniform1f(getProgram().getLocation("uBrightness"), brightness);
    }
}
