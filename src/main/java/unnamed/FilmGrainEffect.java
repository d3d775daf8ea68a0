/*
 * Draws scratch streaks over a 2D texture with a fragment shader. A pixel is replaced by
 * scratchColor where a noise value taken along x falls below a threshold, and its alpha comes from
 * a second noise value scaled by scratchStrength. onAttach must run before drawing, because it
 * creates the Random that updateSeed uses. Each onDraw activates the program, uploads the current
 * settings as uniforms and then lets the parent draw. The seed changes only while the filter is
 * enabled and at most once per interval, so the scratches jump to new places instead of changing
 * every frame.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.Random;

public class FilmGrainEffect extends PausableFilter {
	/**
	 * (n + 1) / 2 maps a noise value in -1..1 to 0..1. The first sample multiplies y by 0, so it
	 * varies only across x and each hit becomes a full-height vertical band. The second sample
	 * scales y by yScale, so opacity changes along the band. With the default xScale of 100, x
	 * covers 100 noise units across the texture, which gives many narrow bands.
	 */
	private static final String FRAGMENT_SHADER =
		  "precision highp float;\n" +
	      "varying vec2 vTextureCoord;\n" +
	      "uniform sampler2D sTexture;\n" +
	      "uniform float xScale;\n" +
	      "uniform float yScale;\n" +
	      "uniform float xNoiseThreshold;\n" +
	      "uniform float scratchStrength;\n" +
	      "uniform vec3 scratchColor;\n" +
	      "uniform float seed;\n" +
	      ShaderSnippets.MOD289.getSource() +
	      ShaderSnippets.PERMUTE.getSource() +
	      ShaderSnippets.TAYLOR_INV_SQRT.getSource() +
	      ShaderSnippets.FADE.getSource() +
	      ShaderSnippets.CNOISE.getSource() +
	      "void main()\n" +
	      "{\n" +
	      "    vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
	      "    float horizontalNoise = (cnoise(seed + vTextureCoord * vec2(xScale, 0)) + 1.0) / 2.0;\n" +
	      "    if(horizontalNoise < xNoiseThreshold)\n" +
	      "    {\n" +
	      "        float verticalNoise = (cnoise(seed + vTextureCoord * vec2(xScale, yScale)) + 1.0) / 2.0;\n" +
	      "        verticalNoise = (verticalNoise * scratchStrength);\n" +
	      "        textureColor = vec4(scratchColor, verticalNoise);\n" +
	      "    }\n" +
	      "    gl_FragColor = textureColor;\n" +
	      "}\n";
	
	private Random random; 
	private float xScale;
	private float yScale;
	private float scratchStrength;
	private float noiseThreshold;
	private int interval;
	private float[] scratchColor;
	private long currentTime;
	private long lastTime;
	private float seed = 0;
	
	public FilmGrainEffect() {
		super(SamplerType.SAMPLER_2D);
		setXScale(100);
		setYScale(8);
		// With a threshold of 0.09, only the lowest noise values become scratches.
		setNoiseThreshold(0.09f);
		setScratchStrength(0.5f);
		setInterval(20);
		setScratchColor(new float[] { 0, 0, 0 });
	}
	 
	/**
	 * A new seed is drawn only when more than interval has passed since the last change. The seed
	 * is a whole number below 1,000,000 stored as a float, and it is added to both noise
	 * coordinates, which shifts the whole pattern.
	 */
	private void updateSeed() {
		currentTime = TimeFormatter.now();
	    if (currentTime - lastTime > interval) {
	        lastTime = currentTime;
	        seed = random.nextInt(1000000);
	    }
	}
	 
	@Override
	public void onAttach(Context cx) {
		super.onAttach(cx);
		// lastTime starts at attach time, so the first new seed waits a full interval.
		lastTime = TimeFormatter.now();
		random = new Random();
	}
	
	public void setScratchStrength(float scratchStrength) {
		this.scratchStrength = scratchStrength;
	}

	public void setNoiseThreshold(float noiseThreshold) {
		this.noiseThreshold = noiseThreshold;
	}

	public void setXScale(float xScale) {
		this.xScale = xScale;
	}

	public void setYScale(float yScale) {
		this.yScale = yScale;
	}

	@Override
	public String getFragmentShader() {
		return FRAGMENT_SHADER;
	}
	
	private void uploadUniforms() {
		GLES20.glUniform1f(getProgram().getLocation("xScale"), xScale);
		GLES20.glUniform1f(getProgram().getLocation("yScale"), yScale);
		GLES20.glUniform1f(getProgram().getLocation("xNoiseThreshold"), noiseThreshold);
		GLES20.glUniform1f(getProgram().getLocation("scratchStrength"), scratchStrength);
		GLES20.glUniform3fv(getProgram().getLocation("scratchColor"), 1, scratchColor, 0);
		// While the filter is disabled, the last seed is uploaded again, so the scratch pattern
		// stays still.
		if (enabled) {
			updateSeed();
		}
		GLES20.glUniform1f(getProgram().getLocation("seed"), seed);
	}
	
	@Override
	public void onDraw(int textureId, FloatBuffer textureCoordinates) {
		// glUniform calls apply to the program currently in use, so use() has to come before
		// uploadUniforms.
		getProgram().use();
		uploadUniforms();
		super.onDraw(textureId, textureCoordinates);
	}
	
	public void setScratchColor(float[] scratchColor) {
		this.scratchColor = scratchColor;
	}
	
	public void setInterval(int interval) {
		this.interval = interval;
	}
}
