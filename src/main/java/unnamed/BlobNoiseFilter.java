/*
 * Overlays up to five layers of noise from the shared cnoise shader snippet on a 2D texture,
 * either as tinted blobs where the noise passes a threshold or as a grey noise wash. Blobs
 * collected by addBlob are counted and given per-layer arrays in onInit. On each onDraw, while
 * enabled is true, updateBlobs picks a new seed and new random scales and copies every blob's
 * settings into those arrays. The arrays are then uploaded as uniforms before the base class
 * draws, and when enabled is false the previous values are uploaded again, so the pattern stays
 * still.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BlobNoiseFilter extends PausableFilter {
    /**
     * Each layer samples cnoise at the texture coordinate scaled by that layer's x and y scale and
     * offset by seed, then adds 1 and halves, so a -1..1 result lands in 0..1. A positive
     * threshold draws a blob: the colour is mixed toward the blob colour by the strength, ramping
     * linearly in a band 2% below the threshold. For example, threshold 0.6 gives a band from
     * 0.588, and noise 0.594 gives alpha 0.006 × 50 = 0.3, a factor of 0.3 × strength. Other
     * thresholds mix toward grey noise, and the sampled alpha is restored at the end.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision highp float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform float xScaleArray[5];\n"
            + "uniform float yScaleArray[5];\n"
            + "uniform float noiseThresholdArray[5];\n"
            + "uniform float blobStrengthArray[5];\n"
            + "uniform float blobColorRedArray[5];\n"
            + "uniform float blobColorGreenArray[5];\n"
            + "uniform float blobColorBlueArray[5];\n"

            + "uniform float seed;\n"
            + "uniform int blobDefCount;\n"

            + ShaderSnippets.MOD289.getSource()
            + ShaderSnippets.PERMUTE.getSource()
            + ShaderSnippets.TAYLOR_INV_SQRT.getSource()
            + ShaderSnippets.FADE.getSource()
            + ShaderSnippets.CNOISE.getSource()

            + "vec4 DrawBlobThresholded(vec4 inputColor, int index, float noise)\n"
            + "{\n"
            + "    const float transition = 0.02;\n"
            + "    float transitionThreshold = noiseThresholdArray[index] * (1.0 - transition);\n"
            + "    if(noise > noiseThresholdArray[index])\n"
            + "    {\n"
            + "        return vec4(mix(inputColor.rgb, vec3(blobColorRedArray[index], blobColorGreenArray[index], blobColorBlueArray[index]), blobStrengthArray[index]), inputColor.a);\n"
            + "    }\n"
            + "    else if(noise > transitionThreshold)\n"
            + "    {\n"
            + "        float alpha = (noise - transitionThreshold) * (1.0 / transition);\n"
            + "        return vec4(mix(inputColor.rgb, vec3(blobColorRedArray[index], blobColorGreenArray[index], blobColorBlueArray[index]), alpha * blobStrengthArray[index]), inputColor.a);\n"
            + "    }\n"
            + "    else {\n"
            + "        return inputColor;\n"
            + "    }\n"
            + "}\n"

            + "vec4 DrawNoise(vec4 inputColor, int index, float noise)\n"
            + "{\n"
            + "    return mix(inputColor, vec4(noise, noise, noise, 0.5), blobStrengthArray[index]);\n"
            + "}\n"

            + "void main()\n"
            + "{\n"
            + "    vec4 textureColor = texture2D(sTexture, vTextureCoord);\n"
            + "    float textureColorAlpha = textureColor.a;\n"
            + "    for(int index = 0; index < blobDefCount; ++index)\n"
            + "    {\n"
            + "        float noise = (cnoise(seed + vTextureCoord * vec2(xScaleArray[index], yScaleArray[index])) + 1.0) / 2.0;\n"
            + "        if(noiseThresholdArray[index] > 0.0)\n"
            + "        {\n"
            + "            textureColor = DrawBlobThresholded(textureColor, index, noise);\n"
            + "        }\n"
            + "        else\n"
            + "        {\n"
            + "            textureColor = DrawNoise(textureColor, index, noise);\n"
            + "        }\n"
            + "    }\n"
            + "    gl_FragColor = vec4(textureColor.rgb, textureColorAlpha);\n"
            + "}\n";

    /**
     * Blob definitions in insertion order; only the first five reach the shader, matching its
     * size-5 uniform arrays.
     */
    private List<Blob> blobs = new ArrayList<>();
    /**
     * Equals min(blobs.size(), 5) and is fixed in onInit, so blobs added after onInit are not
     * drawn because the arrays keep their length.
     */
    private int blobCount;
    /**
     * Slot i of this array and of the other per-layer arrays holds blob i's values; all are sized
     * in onInit and refilled by updateBlobs.
     */
    private float xScales[];
    private float yScales[];
    private float noiseThresholds[];
    private float blobStrengths[];
    private float colorRed[];
    private float colorGreen[];
    private float colorBlue[];
    /**
     * Offset added to every layer's noise coordinates, so each new value moves all patterns.
     */
    private float seed;
    private Random random;
    /**
     * Scratch holder for the most recent random scale multiplier.
     */
    private float randomFactor;

    /**
     * Changes made through setBlobStrength or setBlobScale reach the shader only when this runs
     * again.
     */
    private void updateBlobs() {
        // A whole number from 0 to 999,999, stored as a float.
        seed = random.nextInt(1000000);
        for (int i = 0; i < blobCount; ++i) {
            Blob blob = blobs.get(i);

            if (blob.threshold > 0) {
                // nextInt(10000) / 10000 lies in [0, 0.9999], so the factor lies in [0.5, 2.0).
                // With scale 100 the x scale falls in [100, 400), and a second independent draw
                // puts the y scale in [50, 200).
                randomFactor = random.nextInt(10000) / 10000f * 1.5f + 0.5f;
                xScales[i] = randomFactor * blob.scale * 2.0f;
                randomFactor = random.nextInt(10000) / 10000f * 1.5f + 0.5f;
                yScales[i] = randomFactor * blob.scale;
            } else {
                // Noise-wash layers use their scale unchanged on both axes, with no random factor.
                xScales[i] = yScales[i] = blob.scale;
            }

            noiseThresholds[i] = blob.threshold;
            blobStrengths[i] = blob.strength;

            // The first three colour entries are read as red, green and blue.
            colorRed[i] = blob.color[0];
            colorGreen[i] = blob.color[1];
            colorBlue[i] = blob.color[2];
        }
    }

    public BlobNoiseFilter() {
        super(SamplerType.SAMPLER_2D);
    }

    /**
     * Must run before onDraw, because the per-layer arrays stay null until here.
     */
    @Override
    public void onInit(Context ctx) {
        super.onInit(ctx);

        random = new Random();
        blobCount = (blobs.size() > 5) ? 5 : blobs.size();
        xScales = new float[blobCount];
        yScales = new float[blobCount];
        noiseThresholds = new float[blobCount];
        blobStrengths = new float[blobCount];
        colorRed = new float[blobCount];
        colorGreen = new float[blobCount];
        colorBlue = new float[blobCount];
    }

    /**
     * Indexes outside the list are ignored; an index of five or more passes the check but changes
     * no drawn layer.
     */
    public void setBlobStrength(int index, float strength) {
        if (index >= 0 && index < blobs.size()) {
            blobs.get(index).strength = strength;
        }
    }

    @Override
    public String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    /**
     * The program is made current first, because glUniform calls write to the program in use.
     */
    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer) {
        getProgram().use();

        if (enabled)
            updateBlobs();

        GLES20.glUniform1f(getProgram().getLocation("seed"), seed);
        // Tells the shader loop how many array slots are valid.
        GLES20.glUniform1i(getProgram().getLocation("blobDefCount"), blobCount);
        // Each upload count equals blobCount, so only the filled slots are sent.
        GLES20.glUniform1fv(getProgram().getLocation("xScaleArray"), xScales.length, FloatBuffer.wrap(xScales));
        GLES20.glUniform1fv(getProgram().getLocation("yScaleArray"), yScales.length, FloatBuffer.wrap(yScales));
        GLES20.glUniform1fv(getProgram().getLocation("noiseThresholdArray"), noiseThresholds.length, FloatBuffer.wrap(noiseThresholds));
        GLES20.glUniform1fv(getProgram().getLocation("blobStrengthArray"), blobStrengths.length, FloatBuffer.wrap(blobStrengths));
        GLES20.glUniform1fv(getProgram().getLocation("blobColorRedArray"), colorRed.length, FloatBuffer.wrap(colorRed));
        GLES20.glUniform1fv(getProgram().getLocation("blobColorGreenArray"), colorGreen.length, FloatBuffer.wrap(colorGreen));
        GLES20.glUniform1fv(getProgram().getLocation("blobColorBlueArray"), colorBlue.length, FloatBuffer.wrap(colorBlue));

        super.onDraw(textureId, cubeBuffer);
    }


    /**
     * Indexes outside the list are ignored, and the new scale applies from the next updateBlobs.
     */
    public void setBlobScale(int index, float scale) {
        if (index >= 0 && index < blobs.size()) {
            blobs.get(index).scale = scale;
        }
    }

    public void addBlob(Blob blob) {
        blobs.add(blob);
    }

    /**
     * Settings for one layer, read by updateBlobs on every refresh.
     */
    static class Blob {
        float strength;
        float scale;
        float threshold;
        float[] color;

        /**
         * The colour array is stored by reference, so later edits to it reach the next refresh.
         */
        public Blob(float scale, float threshold, float strength, float[] color) {
            this.strength = 0.25f;
            this.scale = 200f;
            this.scale = scale;
            this.threshold = threshold;
            this.strength = strength;
            this.color = color;
        }
    }
}
