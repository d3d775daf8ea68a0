/*
 * Draws a textured quad that samples two 2D textures: the one set by setTextureId on unit 0 and
 * the one passed to draw on unit 3. The vertex shader forwards two coordinate pairs; the first
 * comes from the caller's interleaved quad buffer, the second from a separate buffer built from a
 * TextureSlot array by the constructor or selectTextureUnit. The four shader hooks return null.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class DualTextureProgram extends DrawProgram {

	private final String name;
	private int textureId = -1;
	/**
	 * Tightly packed coordinate pairs for aTextureCoord2, replaced on each createTexCoordBuffer
	 * call.
	 */
	private FloatBuffer texCoordBuffer2;

	public DualTextureProgram(String name) {
		this(name, false);
	}

	/**
	 * Replaces the texture coordinates used for the second texture
	 */
	public void selectTextureUnit(boolean grayscale) {
		createTexCoordBuffer(grayscale ? TextureSlot.MIRRORED_TEXTURE_COORDS : TextureSlot.FLIPPED_TEXTURE_COORDS);
	}

	@Override
	public String getName() {
		return name;
	}

	public DualTextureProgram(String name, boolean flipGrayscale) {
		super(SamplerType.SAMPLER_2D);
		this.name = name;

		createTexCoordBuffer(flipGrayscale ? TextureSlot.FLIPPED_TEXTURE_COORDS : TextureSlot.TEXTURE_COORDS);
	}

	public void setTextureId(int texId) {
		this.textureId = texId;
	}

	@Override
	protected String getPreludeShader() {
		return null;
	}

	@Override
	protected String getInitShader() {
		return null;
	}

	@Override
	protected String getEpilogueShader() {
		return null;
	}

	@Override
	protected String getOverlayShader() {
		return null;
	}

	@Override
	public String getVertexShader() {
		return "" +
		        "attribute vec4 aPosition;\n" +
		        "attribute vec4 aTextureCoord;\n" +
		        "attribute vec4 aTextureCoord2;\n" +
		        " \n" +
		        "varying vec2 vTextureCoord;\n" +
		        "varying vec2 vTextureCoord2;\n" +
		        " \n" +
		        "void main()\n" +
		        "{\n" +
		        "    gl_Position = aPosition;\n" +
		        "    vTextureCoord = aTextureCoord.xy;\n" +
		        "    vTextureCoord2 = aTextureCoord2.xy;\n" +
		        "}";
	}

	@Override
	public void draw(int secondGrayscaleTextureId, FloatBuffer quadPositions) {
		// Nothing is drawn until setTextureId has supplied a texture.
		if(textureId == -1) {
			return;
		}
		getProgram().use();

		// Runs after use() so any queued GL calls act while this program is current.
		runPendingOnDrawTasks();

		int maPositionHandle = getProgram().getLocation("aPosition");
		int maTextureHandle = getProgram().getLocation("aTextureCoord");
		int maTextureHandle2 = getProgram().getLocation("aTextureCoord2");
		int muSamplerHandle = getProgram().getLocation("sTexture");
		int muSamplerHandle2 = getProgram().getLocation("sTexture2");

		// quadPositions interleaves 5 floats per vertex (x, y, z, u, v), so the stride is 20 bytes
		// and the texture coordinates start at float 3.
		quadPositions.position(0);
		GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 20, quadPositions);
		GLES20.glEnableVertexAttribArray(maPositionHandle);
		GlUtil.checkGlError("glEnableVertexAttribArray positionHandle");

		quadPositions.position(3);
		GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, 20, quadPositions);
		GLES20.glEnableVertexAttribArray(maTextureHandle);
		GlUtil.checkGlError("glEnableVertexAttribArray texCoordHandle");

		// The second coordinate attribute is bound only when the linked program reports a location
		// for it.
		if(maTextureHandle2 != -1) {
			texCoordBuffer2.position(0);
			GLES20.glVertexAttribPointer(maTextureHandle2, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer2);
			GLES20.glEnableVertexAttribArray(maTextureHandle2);
			GlUtil.checkGlError("glEnableVertexAttribArray texCoordHandle2");
		}

		// Connect texUnit0 to shader's sTexture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glUniform1i(muSamplerHandle, 0);


		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondGrayscaleTextureId);
		// The sampler value 3 must match the GL_TEXTURE3 unit made active above.
		GLES20.glUniform1i(muSamplerHandle2, 3);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Uses a direct buffer in native byte order, 4 bytes per float, as client-side vertex arrays
	 * need, and rewinds it after the put so reads start at the first pair.
	 */
	private void createTexCoordBuffer(float[] texCoords) {
		// Allocate a direct ByteBuffer for the texture coordinate array.
		texCoordBuffer2 = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		// Load in the texture coordinate array
		texCoordBuffer2.put(texCoords).position(0);
	}

}
