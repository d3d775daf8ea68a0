package unnamed;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * A filter that draws its texture enlarged by a zoom factor around the centre of the frame, cropping
 * what falls outside (used to fill a square frame from a camera clip).
 */
public class ZoomRenderer extends BaseGlFilter {

    private final float[] zoomMatrix = new float[16];
    private final float[] zoomedMatrix = new float[16];
    private volatile float zoomFactor = 1f;

    public ZoomRenderer(SamplerType samplerType) {
        super(samplerType);
    }

    /** 1 draws the picture as placed; 1.5 draws it half as large again. */
    public void setZoomFactor(float zoomFactor) {
        if (zoomFactor <= 0) {
            throw new IllegalArgumentException("Zoom must be positive: " + zoomFactor);
        }
        this.zoomFactor = zoomFactor;
    }

    @Override
    protected void onDrawArraysPre() {
        // the zoom applies after the transform, around the centre of the frame
        Matrix.setIdentityM(zoomMatrix, 0);
        Matrix.scaleM(zoomMatrix, 0, zoomFactor, zoomFactor, 1f);
        Matrix.multiplyMM(zoomedMatrix, 0, zoomMatrix, 0, getTransform().getMatrix(), 0);
        GLES20.glUniformMatrix4fv(getProgram().getLocation("uMVPMatrix"), 1, false, zoomedMatrix, 0);
    }
}
