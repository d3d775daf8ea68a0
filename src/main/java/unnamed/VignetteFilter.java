/*
 * Darkens the borders of a 2D texture with a vignette whose edge is broken up by gradient noise.
 * Setters only store values. onDraw activates the program and then applyUniforms turns the stored
 * sizes, pulse, scale, strength, roundness and uniformity into shader uniforms before the base
 * draw. The shader folds each coordinate into its distance from the nearest edge. Pixels closer to
 * an edge than the start size are blended toward black, and the blend is modulated by noise,
 * vignetteUniformity and cornerRoundness. onOutputSizeChanged keeps aspectRatio at the short side
 * divided by the long side, which scales one axis of the band.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class VignetteFilter extends BaseGlFilter {

    /**
     * Sent as the alpha of the black colour the border is mixed toward, not as a blend amount.
     */
    private float strength;
    /**
     * sizeMin and sizeMax hold half of the values passed to their setters. Each setter rejects a
     * value that would put min above max.
     */
    private float sizeMin;
    private float sizeMax;
    private float scale;
    private float period;
    private float vignetteUniformity;
    private float cornerRoundness;
    private float pulseScale;
    /**
     * This stays at 1 until a non-zero output size arrives.
     */
    private float aspectRatio = 1.0f;

    public VignetteFilter() {
        super(SamplerType.SAMPLER_2D);
        scale = 1;
        pulseScale = 1;
        period = 1;
        strength = 1.0f;
        // The order matters. sizeMax is set while sizeMin is still 0, so 0.2 halves to 0.1 and
        // passes. The 0.02 then halves to 0.01, which is not above 0.1. Calling setSizeMin first
        // would compare 0.01 with a sizeMax of 0 and drop it.
        setSizeMax(0.2f);
        setSizeMin(0.02f);
        vignetteUniformity = 0.0f;
        cornerRoundness = 1.0f;

        TimeFormatter.reset();
    }

    public void setScale(float rate) {
        scale = rate;
    }

    public void setPulseScale(float value) {
        pulseScale = value;
    }

    public void setPeriod(float value) {
        period = value;
    }

    public void setStrength(float s) {
       strength = s;
    }

    public void setVignetteUniformity(float uniformity) {
        vignetteUniformity = uniformity;
    }

    public void setSizeMin(float min) {
        if (min / 2f <= sizeMax) {
            // The halved argument is compared with the halved stored value. With sizeMax stored as
            // 0.1, setSizeMin(0.15) is accepted and stored as 0.075.
            sizeMin = min / 2f;
        }
    }

    public void setSizeMax(float max) {
        if (max / 2f >= sizeMin) {
            // A value whose half is below sizeMin is ignored without any signal. With sizeMin at
            // 0.01, setSizeMax(0.01) computes 0.005 and leaves sizeMax unchanged.
            sizeMax = max / 2f;
        }
    }

    public void setCornerRoundness(float cornerRoundness) {
        this.cornerRoundness = cornerRoundness;
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);
    }

    @Override
    public String getFragmentShader() {
        // After folding, coordinates range from 0 at an edge to 0.5 at the centre. relative = (d -
        // end) / (start - end) is clamped to 0..1, so 1 means at least start away from that edge.
        // Only pixels with relative below 1 on some axis are blended. Noise is sampled separately
        // along x and y at 16 times the coordinate, then remapped and averaged. vignetteUniformity
        // mixes between the noisy factor and the plain distance factor, and cornerRoundness scales
        // the result.
        return "precision highp float;\n"
                + "varying highp vec2 vTextureCoord;\n"
                + "uniform sampler2D sTexture;\n"

                + "uniform float widthStart;\n"
                + "uniform float heightStart;\n"
                + "uniform float widthEnd;\n"
                + "uniform float heightEnd;\n"
                + "uniform float strength;\n"
                + "uniform float cornerRoundness;\n"
                + "uniform float vignetteUniformity;\n"

                + "vec4 mod289(vec4 x)\n"
                + "{\n"
                + "    return x - floor(x * (1.0 / 289.0)) * 289.0;\n"
                + "}\n"

                + "vec4 permute(vec4 x)\n"
                + "{\n"
                + "    return mod289(((x*34.0)+1.0)*x);\n"
                + "}\n"

                + "vec4 taylorInvSqrt(vec4 r)\n"
                + "{\n"
                + "    return 1.79284291400159 - 0.85373472095314 * r;\n"
                + "}\n"

                + "vec2 fade(vec2 t) {\n"
                + "    return t*t*t*(t*(t*6.0-15.0)+10.0);\n"
                + "}\n"

                + "float cnoise(vec2 P)\n"
                + "{\n"
                + "    vec4 Pi = floor(P.xyxy) + vec4(0.0, 0.0, 1.0, 1.0);\n"
                + "    vec4 Pf = fract(P.xyxy) - vec4(0.0, 0.0, 1.0, 1.0);\n"
                + "    Pi = mod289(Pi); // To avoid truncation effects in permutation\n"
                + "    vec4 ix = Pi.xzxz;\n"
                + "    vec4 iy = Pi.yyww;\n"
                + "    vec4 fx = Pf.xzxz;\n"
                + "    vec4 fy = Pf.yyww;\n"

                + "    vec4 i = permute(permute(ix) + iy);\n"

                + "    vec4 gx = fract(i * (1.0 / 41.0)) * 2.0 - 1.0 ;\n"
                + "    vec4 gy = abs(gx) - 0.5 ;\n"
                + "    vec4 tx = floor(gx + 0.5);\n"
                + "    gx = gx - tx;\n"

                + "    vec2 g00 = vec2(gx.x,gy.x);\n"
                + "    vec2 g10 = vec2(gx.y,gy.y);\n"
                + "    vec2 g01 = vec2(gx.z,gy.z);\n"
                + "    vec2 g11 = vec2(gx.w,gy.w);\n"

                + "    vec4 norm = taylorInvSqrt(vec4(dot(g00, g00), dot(g01, g01), dot(g10, g10), dot(g11, g11)));\n"
                + "    g00 *= norm.x;\n"
                + "    g01 *= norm.y;\n"
                + "    g10 *= norm.z;\n"
                + "    g11 *= norm.w;\n"

                + "    float n00 = dot(g00, vec2(fx.x, fy.x));\n"
                + "    float n10 = dot(g10, vec2(fx.y, fy.y));\n"
                + "    float n01 = dot(g01, vec2(fx.z, fy.z));\n"
                + "    float n11 = dot(g11, vec2(fx.w, fy.w));\n"

                + "    vec2 fade_xy = fade(Pf.xy);\n"
                + "    vec2 n_x = mix(vec2(n00, n01), vec2(n10, n11), fade_xy.x);\n"
                + "    float n_xy = mix(n_x.x, n_x.y, fade_xy.y);\n"

                + "    return 2.3 * n_xy;\n"
                + "}\n"

                + "void main()\n"
                + "{\n"
                + "    vec4 textureColor = texture2D(sTexture, vTextureCoord);\n"

                + "    vec2 texCoordTemp = vTextureCoord;\n"
                + "    if(texCoordTemp.x > 0.5) texCoordTemp.x = 1.0 - texCoordTemp.x;\n"
                + "    if(texCoordTemp.y > 0.5) texCoordTemp.y = 1.0 - texCoordTemp.y;\n"

                + "    float relativeX = (texCoordTemp.x - widthEnd) / (widthStart - widthEnd);\n"
                + "    float relativeY = (texCoordTemp.y - heightEnd) / (heightStart - heightEnd);\n"
                + "    relativeX = clamp(relativeX, 0.0, 1.0);\n"
                + "    relativeY = clamp(relativeY, 0.0, 1.0);\n"

                + "    if(relativeX < 0.0 || relativeY < 0.0)\n"
                + "    {\n"
                + "        //At or past vignetting end... use end color\n"
                + "        textureColor = vec4(0, 0, 0, 1);\n"

                + "    }\n"
                + "    else if(relativeX < 1.0 || relativeY < 1.0)\n"
                + "    {\n"
                + "        //In transition area\n"
                + "        float relativeXSq = (1.0 - relativeX) * (1.0 - relativeX);\n"
                + "        float relativeYSq = (1.0 - relativeY) * (1.0 - relativeY);\n"
                + "        float relative = 1.0 - sqrt(relativeXSq + relativeYSq);\n"
                + "        float xNoise = (cnoise(vec2(vTextureCoord.x, 0) * 16.0) + 1.0) / 2.0;\n"
                + "        float yNoise = (cnoise(vec2(0, vTextureCoord.y) * 16.0) + 1.0) / 2.0;\n"
                + "        float noiseFactor = (xNoise + yNoise) / 2.0;\n"
                + "        float noiseMixFactor = (relative / noiseFactor) * 0.8;\n"
                + "        float mixFactor = mix(noiseMixFactor, relative, vignetteUniformity);\n"
                + "        mixFactor = mix(0.0, cornerRoundness, mixFactor);\n"
                + "        mixFactor = clamp(mixFactor, 0.0, 1.0);\n"
                + "        if(mixFactor < 1.0)\n"
                + "        {\n"
                + "            textureColor = mix(vec4(0, 0, 0, strength), textureColor, mixFactor);\n"
                + "        }\n"
                + "    }\n"
                + "    gl_FragColor = textureColor;\n"
                + "}\n";
    }

    private void applyUniforms() {
        float p = period;
        float period1 = 0.333f / p;
        float ps = pulseScale;
        float period2 = 0.2f / p;
        // two pulse factors around 0.75 with an amplitude of 0.1 * pulseScale
        float s1 = (float) (Math.sin((float) (2.0 * Math.PI * ((1.0f % period1) / period1))) * (ps * 0.1f) + 0.75);
        // With period 1, period1 is 0.333 and 1.0 % 0.333 is about 0.001, giving s1 of about
        // 0.752. The float remainder 1.0 % 0.2 sits just under 0.2, so the sine is near 0 and s2
        // is about 0.75.
        float s2 = (float) (Math.sin((float) (2.0 * Math.PI * ((1.0f % period2) / period2))) * (ps * 0.1f) + 0.75);
        // With the default scale, sizeMax 0.1 and sizeMin 0.01, the three lines from here give s3
        // of about 0.564, sMax of about 0.056 and sMin of about 0.0056.
        float s3 = s1 * s2 * scale;
        float sMax = sizeMax * s3;
        float sMin = sizeMin * s3;

        // currentFrame and frameCount decide which axis receives the aspectRatio factor. In this
        // branch the width bounds are scaled, and in the other branch the height bounds are.
        if (currentFrame < frameCount) {
            GLES20.glUniform1f(getProgram().getLocation("heightStart"), sMax);
            GLES20.glUniform1f(getProgram().getLocation("widthStart"), sMax * aspectRatio);
            GLES20.glUniform1f(getProgram().getLocation("heightEnd"), sMin);
            GLES20.glUniform1f(getProgram().getLocation("widthEnd"), sMin * aspectRatio);
        } else {
            GLES20.glUniform1f(getProgram().getLocation("widthStart"), sMax);
            GLES20.glUniform1f(getProgram().getLocation("heightStart"), sMax * aspectRatio);
            GLES20.glUniform1f(getProgram().getLocation("widthEnd"), sMin);
            GLES20.glUniform1f(getProgram().getLocation("heightEnd"), sMin * aspectRatio);
        }

        GLES20.glUniform1f(getProgram().getLocation("strength"), strength);
        GLES20.glUniform1f(getProgram().getLocation("cornerRoundness"), cornerRoundness);
        GLES20.glUniform1f(getProgram().getLocation("vignetteUniformity"), vignetteUniformity);
    }

    @Override
    public void onOutputSizeChanged(int width, int height, int frame) {
        // The base class is updated even for a zero size. The early return below only avoids
        // dividing by zero and keeps the previous ratio.
        super.onOutputSizeChanged(width, height, frame);
        if (width == 0 || height == 0) {
            return;
        }
        float radio;
        if (height < width) {
            // Worked example: an output of 1920 by 1080 gives 1080 / 1920 = 0.5625, and so does
            // 1080 by 1920.
            radio = height / (float) width;
        } else {
            radio = width / (float) height;
        }
        aspectRatio = radio;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertexBuffer) {
        // The program is made current first because glUniform1f writes to the program in use.
        // Without this step the uniforms set next could land on another program.
        getProgram().use();
        applyUniforms();
        super.onDraw(textureId, vertexBuffer);
    }
}
