package unnamed;

/**
 * A one-pass colour filter driven by a single value (its strength). Subclasses give the uniforms
 * they declare (getUniformDeclarations) and the body of main (getShaderBody), which reads
 * sTexture at vTextureCoord and writes gl_FragColor; this class wraps them into the fragment
 * shader. The program id (getProgramId) serves glGetUniformLocation.
 * <p>
 * Each filter names its value after what it means to it (strength, filter value, intensity,
 * saturation); all of these read and write the one value kept here. Overrides push the value to
 * their uniforms with runOnDraw.
 */
public abstract class GlFilter extends BaseGlFilter {

    private float value;

    public GlFilter(SamplerType samplerType) {
        super(samplerType);
    }

    /** GLSL declarations placed before main: uniforms and constants. */
    protected String getUniformDeclarations() {
        return "";
    }

    /** The statements of main. */
    protected abstract String getShaderBody();

    @Override
    public String getFragmentShader() {
        return "precision mediump float;\n"
                + "varying highp vec2 vTextureCoord;\n"
                + "uniform sampler2D sTexture;\n"
                + getUniformDeclarations()
                + "void main()\n"
                + "{\n"
                + getShaderBody()
                + "}\n";
    }

    public void setStrength(float strength) {
        value = strength;
    }

    public float getStrength() {
        return value;
    }

    public void setFilterValue(float filterValue) {
        value = filterValue;
    }

    public float getFilterValue() {
        return value;
    }

    public void setIntensity(float intensity) {
        value = intensity;
    }

    public float getIntensity() {
        return value;
    }

    public void setSaturation(float saturation) {
        value = saturation;
    }

    public float getSaturation() {
        return value;
    }
}
