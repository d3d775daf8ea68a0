/*
 * Keeps six colour values in volatile fields and applies them in one fragment shader that runs
 * after the base filter's program is built. Each setter stores its value and calls pushValues,
 * which queues a runOnDraw task that uploads all six uniforms. No task is queued until onAttach
 * has set located, so values set earlier are stored and uploaded by the push in onAttach.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

/**
 * The filter of the adjust-display screen: brightness, contrast, hue, saturation, vibrance and
 * shadows in one pass, in that order. FilterAdjustments drives it through the setters; the values
 * may be set from any thread and reach the shader at the next frame. Neutral values: brightness
 * 0 (added, -0.25..0.25), contrast 1 (around mid grey), hue 0 (degrees), saturation 1, vibrance 0
 * (negative mutes the weaker colours), shadows 0 (up to 1 lifts the dark parts).
 */
public class FilterAdjustListener extends BaseGlFilter {

    /**
     * Steps run in the order of the class comment, each working on the previous result; for
     * example contrast 2 turns a channel of 0.7 into (0.7 - 0.5) * 2 + 0.5 = 0.9. With shadows 0
     * the shadow term is l - 0.76 * l * l - l, which is negative, so the clamp makes it 0 and the
     * colour is unchanged. The luminance > 0 test keeps a black pixel from dividing by zero.
     * Vibrance -0.5 on (0.8, 0.4, 0.3) gives a blend factor of (0.8 - 0.5) * 1.5 = 0.45 toward
     * 0.8, so green becomes 0.58.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision highp float;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform float brightness;\n"
            + "uniform float contrast;\n"
            + "uniform float hue;\n"
            + "uniform float saturation;\n"
            + "uniform float vibrance;\n"
            + "uniform float shadows;\n"
            + "const vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n"
            + "const mat3 rgbToYiq = mat3(0.299, 0.596, 0.211, 0.587, -0.274, -0.523, 0.114, -0.322, 0.312);\n"
            + "const mat3 yiqToRgb = mat3(1.0, 1.0, 1.0, 0.956, -0.272, -1.106, 0.621, -0.647, 1.703);\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 source = texture2D(sTexture, vTextureCoord);\n"
            + "    vec3 color = source.rgb + vec3(brightness);\n"
            + "    color = (color - vec3(0.5)) * contrast + vec3(0.5);\n"
            + "    float luminance = dot(color, luminanceWeighting);\n"
            + "    color = mix(vec3(luminance), color, saturation);\n"
            + "    float average = (color.r + color.g + color.b) / 3.0;\n"
            + "    float maxChannel = max(color.r, max(color.g, color.b));\n"
            + "    color = mix(color, vec3(maxChannel), (maxChannel - average) * (-vibrance * 3.0));\n"
            + "    vec3 yiq = rgbToYiq * color;\n"
            + "    float angle = radians(hue);\n"
            + "    float c = cos(angle);\n"
            + "    float s = sin(angle);\n"
            + "    yiq = vec3(yiq.x, yiq.y * c - yiq.z * s, yiq.y * s + yiq.z * c);\n"
            + "    color = clamp(yiqToRgb * yiq, 0.0, 1.0);\n"
            + "    luminance = dot(color, luminanceWeighting);\n"
            + "    if (luminance > 0.0) {\n"
            + "        float shadow = clamp((pow(luminance, 1.0 / (shadows + 1.0))\n"
            + "                + (-0.76) * pow(luminance, 2.0 / (shadows + 1.0))) - luminance, 0.0, 1.0);\n"
            + "        color = color * ((luminance + shadow) / luminance);\n"
            + "    }\n"
            + "    gl_FragColor = vec4(clamp(color, 0.0, 1.0), source.a);\n"
            + "}\n";

    /**
     * Volatile because the setters may run on any thread while the queued task reads the fields on
     * the draw thread.
     */
    private volatile float brightness = 0f;
    private volatile float contrast = 1f;
    private volatile float hue = 0f;
    private volatile float saturation = 1f;
    private volatile float vibrance = 0f;
    private volatile float shadows = 0f;
    /**
     * False until onAttach; while false, pushValues returns without queuing, since no program
     * exists yet.
     */
    private volatile boolean located;

    public FilterAdjustListener(SamplerType samplerType) {
        super(samplerType);
    }

    @Override
    public String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set before pushValues, or that call would return early and values stored before attach
        // would never reach the shader.
        located = true;
        pushValues();
    }

    /** Sets all six values at once. */
    public void setAdjustments(float brightness, float contrast, float hue, float saturation, float vibrance, float shadows) {
        this.brightness = brightness;
        this.contrast = contrast;
        this.hue = hue;
        this.saturation = saturation;
        this.vibrance = vibrance;
        this.shadows = shadows;
        // One push after all six stores, so a single task uploads the whole set instead of six.
        pushValues();
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        pushValues();
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
        pushValues();
    }

    public void setHue(float hue) {
        this.hue = hue;
        pushValues();
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
        pushValues();
    }

    public void setVibrance(float vibrance) {
        this.vibrance = vibrance;
        pushValues();
    }

    public void setShadows(float shadows) {
        this.shadows = shadows;
        pushValues();
    }

    /**
     * Queues the upload of the current values for the next draw; before init there is no program
     * yet and onAttach uploads them.
     */
    private void pushValues() {
        if (!located) {
            return;
        }
        // The task reads the fields when it runs, not when it is queued, so several quick setter
        // calls each queue a task that uploads the latest values.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                ShaderProgram program = getProgram();
                GLES20.glUniform1f(program.getLocation("brightness"), brightness);
                GLES20.glUniform1f(program.getLocation("contrast"), contrast);
                GLES20.glUniform1f(program.getLocation("hue"), hue);
                GLES20.glUniform1f(program.getLocation("saturation"), saturation);
                GLES20.glUniform1f(program.getLocation("vibrance"), vibrance);
                GLES20.glUniform1f(program.getLocation("shadows"), shadows);
            }
        });
    }
}
