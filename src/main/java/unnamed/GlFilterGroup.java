package unnamed;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A FilterGroup that can be created directly. Its transform is that of the first filter, which
 * draws the group's input; when the last filter draws to the screen it gets the viewport that was
 * set before the group drew, since the framebuffers in between set their own.
 */
public class GlFilterGroup extends FilterGroup {

    private final int[] viewport = new int[4];
    private boolean drawsToScreen;

    public GlFilterGroup() {
        super();
    }

    public GlFilterGroup(boolean outputToTexture) {
        super(outputToTexture);
        this.drawsToScreen = !outputToTexture;
    }

    @Override
    public void setOutputToTexture(boolean outputToTexture) {
        super.setOutputToTexture(outputToTexture);
        this.drawsToScreen = !outputToTexture;
    }

    @Override
    public Transform getTransform() {
        if (flatFilters == null || flatFilters.isEmpty()) {
            return super.getTransform();
        }
        return flatFilters.get(0).getTransform();
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer) {
        if (flatFilters == null || flatFilters.isEmpty()) {
            return;
        }
        BaseGlFilter last = flatFilters.get(flatFilters.size() - 1);
        if (drawsToScreen) {
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
            last.setTargetViewport(viewport);
        } else {
            last.setTargetViewport(null);
        }
        super.onDraw(textureId, cubeBuffer);
    }
}
