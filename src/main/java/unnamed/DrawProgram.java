package unnamed;

import java.nio.FloatBuffer;

/**
 * A filter whose fragment shader is put together from parts: a prelude of declarations, then in
 * main the source colour {@code color} read from sTexture, the init statements, the epilogue
 * statements that finish the colour, and the overlay statements that paint over it. A part given
 * as null is left out, so with no parts the program draws its texture unchanged. Subclasses may
 * instead return a whole shader from getFragmentShader.
 * <p>
 * draw is this family's entry for drawing; onDraw leads to it.
 */
public class DrawProgram extends BaseGlFilter {

    public DrawProgram(SamplerType samplerType) {
        super(samplerType);
    }

    /** Declarations before main: uniforms, varyings, functions. */
    protected String getPreludeShader() {
        return null;
    }

    /** First statements of main, after vec4 color has been read from sTexture. */
    protected String getInitShader() {
        return null;
    }

    /** Statements that finish color. */
    protected String getEpilogueShader() {
        return null;
    }

    /** Statements that paint over color last. */
    protected String getOverlayShader() {
        return null;
    }

    private static String part(String source) {
        return source == null ? "" : source;
    }

    @Override
    public String getFragmentShader() {
        return "precision mediump float;\n"
                + "varying highp vec2 vTextureCoord;\n"
                + "uniform sampler2D sTexture;\n"
                + part(getPreludeShader())
                + "void main()\n"
                + "{\n"
                + "    vec4 color = texture2D(sTexture, vTextureCoord);\n"
                + part(getInitShader())
                + part(getEpilogueShader())
                + part(getOverlayShader())
                + "    gl_FragColor = color;\n"
                + "}\n";
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertices) {
        draw(textureId, vertices);
    }

    /**
     * Draws textureId over vertices (see QuadBuffer); subclasses with more textures redefine it.
     */
    public void draw(int textureId, FloatBuffer vertices) {
        super.onDraw(textureId, vertices);
    }
}
