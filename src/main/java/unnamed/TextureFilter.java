package unnamed;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws its input texture as it is, composited over the target by the input's alpha: an opaque
 * input is a plain copy, a translucent one (see OpacityFilter) shows what is beneath.
 */
public class TextureFilter extends BaseGlFilter {

    public TextureFilter(SamplerType samplerType) {
        super(samplerType);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertices) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        super.onDraw(textureId, vertices);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
