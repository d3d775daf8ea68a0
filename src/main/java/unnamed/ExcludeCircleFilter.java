/*
 * Applies a two-texture shader effect built around a circle whose centre and radius are kept in
 * normalized coordinates. Callers move or resize the circle between frames, and subclasses supply
 * the fragment shader and the radius hooks. onInit and every draw make the program current and
 * upload the centre, radius and white-mask flag, so changes appear on the next draw. Output-size
 * changes also refresh an aspect-ratio uniform.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Special filter for apply effects with "exclude circle" concept
 */

public abstract class ExcludeCircleFilter extends DualTextureProgram {

    /**
     * Last output size passed to onOutputSizeChanged; the aspect ratio is derived from these.
     */
    float frameWidth;
    float frameHeight;
    private float aspectRatio = 1.f;

    /**
     * Circle centre as normalized x and y, starting at the middle of the frame; the array itself
     * is uploaded and returned, so outside writes reach the shader on the next draw.
     */
    private float[] excludeCirclePoint = {0.5f, 0.5f};
    private float excludeCircleRadius = 0.25f;

    protected abstract void setRadiusScale(float scale);

    protected abstract void setRadiusValue(float radius);

    public abstract float getScale();

    public ExcludeCircleFilter(String fragment) {
        super(fragment);
    }

    private boolean whiteMaskEnabled = false;
    private void updateWhiteMaskUniform(boolean enabled) {
        GLES20.glUniform1i(getProgram().getLocation("whiteMaskValue"), enabled ? 1 : 0);
    }

    /**
     * Turns a pixel delta into a fraction of the output width, e.g. 100 px on a 1000 px wide
     * output gives 0.1.
     */
    private float normalizeX(float v) {
        return v / outputWidth;
    }

    private float normalizeY(float v) {
        return v / outputHeight;
    }

    private void updateAspectRatioUniform(float aspectRatio) {
        Logger.debug("updateAspectRatio: " + aspectRatio);
        // The program is made current here because glUniform calls apply to the program in use,
        // and a size change can arrive outside draw.
        getProgram().use();
        GLES20.glUniform1f(getProgram().getLocation("aspectRatio"), aspectRatio);
    }

    private void updateRadiusUniform(float radius) {
        GLES20.glUniform1f(getProgram().getLocation("excludeCircleRadius"), radius);
    }

    public float[] getExcludeCirclePoint() {
        return excludeCirclePoint;
    }

    public float getExcludeCircleRadius() {
        return excludeCircleRadius;
    }

    /**
     * Initialize shader program, set uniform values et..c etc...
     */
    @Override
    public void onInit(Context context) {
        super.onInit(context);
        getProgram().use();
        createTexCoordBuffer(excludeCirclePoint);
        updateRadiusUniform(excludeCircleRadius);
        updateWhiteMaskUniform(whiteMaskEnabled);
    }

    public void setWhiteMaskEnabled(boolean enabled) {
        whiteMaskEnabled = enabled;
    }

    /**
     * Changes only the stored radius; the shader sees it at the next draw.
     */
    public void scaleRadius(float multiplier) {
        excludeCircleRadius *= multiplier;
    }

    public void setRadius(float radius) {
        setRadiusScale(radius);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height, final int location) {
        super.onOutputSizeChanged(width, height, location);
        frameHeight = height;
        frameWidth = width;
        // Height over width, e.g. a 1080x1920 output gives about 1.78.
        aspectRatio = frameHeight / frameWidth;
        updateAspectRatioUniform(aspectRatio);
    }

    @Override
    public void draw(int textureId, FloatBuffer cubeBuf) {
        // Uniforms are re-sent on every frame, before the inherited draw, because the circle and
        // mask fields can change between frames.
        getProgram().use();
        createTexCoordBuffer(excludeCirclePoint);
        updateRadiusUniform(excludeCircleRadius);
        updateWhiteMaskUniform(whiteMaskEnabled);

        super.draw(textureId, cubeBuf);
    }

    private void createTexCoordBuffer(float variable[]) {
        GLES20.glUniform2fv(getProgram().getLocation("excludeCirclePoint"), 1, variable, 0);
    }

    public void moveExcludeCircle(float dx, float dy) {
        excludeCirclePoint[0] += normalizeX(dx);
        // The Y delta is subtracted, so a positive dy of 50 px on a 1000 px tall output lowers the
        // centre from 0.5 to 0.45.
        excludeCirclePoint[1] += -normalizeY(dy);
    }

    /**
     * Sets centre and radius directly, with no normalization, then passes value to the subclass
     * radius hook.
     */
    public void setExcludeCircle(float cx, float cy, float radiusScale, float value) {
        excludeCirclePoint[0] = cx;
        excludeCirclePoint[1] = cy;
        excludeCircleRadius = radiusScale;

        setRadiusValue(value);
    }
}
