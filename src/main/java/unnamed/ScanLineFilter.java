/*
 * GL filter that draws horizontal scan lines over a 2D texture. Stripes of scanLineHeight
 * alternate with gaps of nonscanLineHeight, and inside a stripe the color blends toward a
 * horizontally shifted, darkened sample. On each onDraw the program is bound, the uniforms are
 * uploaded and the base class draws. While enabled, the stripe offset moves every frame, either by
 * a fixed step or, in time-based mode, to a pseudo-random position derived from elapsed time.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.Random;

public class ScanLineFilter extends PausableFilter
{
    private float scanLineHeight;
    private float nonscanLineHeight;
    private float horizontalOffset;
    private float scanLineMultiplier;

    /**
     * Current vertical shift of the stripe pattern in texture coordinates; it is uploaded negated
     * as scanLineVerticalOffset.
     */
    private float scanLineOffset;
    /**
     * In step mode this is added to the offset each frame; in time-based mode elapsed milliseconds
     * are divided by it. Its default of 0 keeps step mode still.
     */
    private float scanSpeed;

    private int seed;
    private Random random;
    private boolean timeBased;
    private long startTime;

    public ScanLineFilter()
    {
        super(SamplerType.SAMPLER_2D);

        this.scanLineHeight = 0.01f;
        this.nonscanLineHeight = 0.01f;
        this.horizontalOffset = 0.0005f;
        this.scanLineMultiplier = 0.9f;
        this.scanLineOffset = 0;
        this.scanSpeed = 0;

        TimeFormatter.currentTime();
        // Reference point for elapsed time in time-based mode.
        this.startTime = System.currentTimeMillis();
    }

    private void advanceOffset()
    {
        // Time-based mode reseeds the generator on every call, so the same seed and elapsed time give
        // the same offset. random is created in init(), so init() must run before this branch.
        if (timeBased)
        {
            // Truncating gives a step count that changes once every scanSpeed milliseconds; e.g.
            // 2500 ms elapsed with scanSpeed 1000 gives 2, so the seed stays seed*2 until 3000 ms.
            double magicValue = ((System.currentTimeMillis() - startTime) / scanSpeed);
            random.setSeed(seed * (int)magicValue);
            // The remainder keeps the sign of nextInt, so the offset is within one period either
            // side of 0. The shader's fract() wraps any offset back into one period.
            scanLineOffset = (random.nextInt() % 1000) / 1000f * (nonscanLineHeight + scanLineHeight);
        }
        else
        {
            // Adds scanSpeed each frame and drops back to 0 once the offset passes one full
            // period; e.g. with both heights 0.01 and speed 0.008 the offsets run 0.008, 0.016,
            // 0.024, then 0.
            scanLineOffset = scanLineOffset > nonscanLineHeight + scanLineHeight ? 0 : scanLineOffset + scanSpeed;
        }
    }
    private void uploadUniforms()
    {
        GLES20.glUniform1f(getProgram().getLocation("scanLineHeight"), scanLineHeight);
        GLES20.glUniform1f(getProgram().getLocation("nonscanLineHeight"), nonscanLineHeight);
        GLES20.glUniform1f(getProgram().getLocation("horizontalOffset"), horizontalOffset);
        GLES20.glUniform1f(getProgram().getLocation("scanLineMultiplier"), scanLineMultiplier);
        // The offset advances only while enabled; when paused, the last offset is still uploaded,
        // so the stripes hold still.
        if (enabled)
        {
            advanceOffset();
        }
        // The shader adds this value to y before wrapping with fract, so the pattern shifts by the
        // negated offset.
        GLES20.glUniform1f(getProgram().getLocation("scanLineVerticalOffset"), -scanLineOffset);
    }

    @Override
    public void init(Context context)
    {
        super.init(context);

        // The seed stays fixed for the filter's lifetime, in 0 to 999; a seed of 0 makes every
        // time-based reseed identical, so the offset stays constant.
        seed = new Random().nextInt(1000);
        random = new Random();
    }

    public void setHorizontalOffset(float horizontalOffset)
    {
        this.horizontalOffset = horizontalOffset;
    }

    public void setNonscanLineHeight(float nonscanLineHeight)
    {
        this.nonscanLineHeight = nonscanLineHeight;
    }

    public void setScanLineHeight(float scanLineHeight)
    {
        this.scanLineHeight = scanLineHeight;
    }

    public void setScanLineMultiplier(float scanLineMultiplier)
    {
        this.scanLineMultiplier = scanLineMultiplier;
    }

    public void setScanSpeed(float scanSpeed)
    {
        this.scanSpeed = scanSpeed;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertices)
    {
        // Uniforms go to the program currently in use, so use() must come before uploadUniforms.
        getProgram().use();
        uploadUniforms();
        super.onDraw(textureId, vertices);
    }

    /**
     * Switches advanceOffset between per-frame stepping and time-based reseeding; the change shows
     * on the next enabled draw.
     */
    public void setTimeBased(boolean timeBased)
    { this.timeBased = timeBased; }

    @Override
    public String getFragmentShader()
    {
        // step() marks a pixel as scan line when its fractional position within one period is at
        // or above the gap's share. The blend weight falls with distance from mid-gray, so
        // mid-tones get the full effect; e.g. gray 0.5 gives weight 1 and gray 0.9 gives 0.2.
        return "precision mediump float;\n" +
        "varying highp vec2 vTextureCoord;\n" +
        "uniform sampler2D sTexture;\n" +
        "uniform float scanLineHeight;\n" +
        "uniform float nonscanLineHeight;\n" +
        "uniform float horizontalOffset;\n" +
        "uniform float scanLineMultiplier;\n" +
        "uniform float scanLineVerticalOffset;\n" +
        "void main()\n" +
        "{\n" +
        "    vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
        "    float grayColor = (textureColor.r + textureColor.g + textureColor.b) / 3.0;\n" +
        "    float distanceToHalfGray = abs(grayColor - 0.5);\n" +
        "    float distanceToBoundaries = (0.5 - distanceToHalfGray) * 2.0;\n" +
        "    float totalHeight = nonscanLineHeight + scanLineHeight;\n" +
        "    float currentHeight = fract((vTextureCoord.y + scanLineVerticalOffset) / totalHeight);\n" +
        "    float scanLineFactor = step(nonscanLineHeight / totalHeight, currentHeight);\n" +
        "    float horizontalScanLineOffset = scanLineFactor * horizontalOffset;\n" +
        "    vec3 scanLineColor = clamp(texture2D(sTexture, vTextureCoord + vec2(horizontalOffset, 0.0)).rgb * scanLineMultiplier, 0.0, 1.0);\n" +
        "    vec3 finalColor = mix(textureColor.rgb, scanLineColor, scanLineFactor * distanceToBoundaries);\n" +
        "    gl_FragColor = vec4(finalColor, textureColor.a);\n" +
        "}\n";
    }
}
