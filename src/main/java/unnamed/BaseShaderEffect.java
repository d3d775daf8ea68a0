package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * An effect that paints marks (lines, blobs, scratches) over the frame. Its shader writes either
 * the frame colour or a mark colour whose alpha says how strongly the mark covers the frame; the
 * frame is drawn first unchanged and the effect is then blended over it by that alpha.
 */
public class BaseShaderEffect extends PausableFilter {

    private final BaseGlFilter frameFilter;

    public BaseShaderEffect(SamplerType samplerType) {
        super(samplerType);
        frameFilter = new BaseGlFilter(samplerType);
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);
        frameFilter.init(context);
    }

    @Override
    public void onOutputSizeChanged(int width, int height, int rotation) {
        super.onOutputSizeChanged(width, height, rotation);
        frameFilter.onOutputSizeChanged(width, height, rotation);
    }

    @Override
    public void setSurfaceTexture(android.graphics.SurfaceTexture surfaceTexture) {
        super.setSurfaceTexture(surfaceTexture);
        frameFilter.setSurfaceTexture(surfaceTexture);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertices) {
        frameFilter.getTransform().set(getTransform());
        frameFilter.onDraw(textureId, vertices);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        super.onDraw(textureId, vertices);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        frameFilter.cleanUp();
    }
}
