/*
 * Chains a color filter, a sharpen filter, an opacity filter and a texture filter in that order,
 * and adds a per-project overlay drawn on a Canvas. Pause, resume, init and size changes go to the
 * filter group first and then to the overlay renderer. The group's opacity is copied into the
 * opacity filter's strength.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;

import com.pribelio.app.entity.VideoProject;

import java.nio.FloatBuffer;

public class VhsFilterPipeline extends GlFilterGroup {

    private final OpacityFilter opacityFilter;

    private final BaseGlFilter textureFilter;
    private final OverlayRenderer overlayRenderer;

    public VhsFilterPipeline(VideoProject config) {
        super(false);
        opacityFilter = new OpacityFilter(0.8f);
        textureFilter = new TextureFilter(SamplerType.SAMPLER_2D);
        // This calls the group's setter directly, so opacityFilter keeps its 0.8 strength until
        // this class's setOpacity runs, as it does in init.
        super.setOpacity(1.0f);

        addFilter(new ColorFilter());
        addFilter(new SharpenFilter());
        addFilter(opacityFilter);
        addFilter(textureFilter);
        overlayRenderer = new ProjectOverlayRenderer(config);
    }

    @Override
    public void pause() {
        super.pause();
        overlayRenderer.pause();
    }

    @Override
    public void resume() {
        super.resume();
        overlayRenderer.resume();
    }

    @Override
    public void setOpacity(float opacity) {
        super.setOpacity(opacity);
        opacityFilter.setStrength(opacity);
    }

    @Override
    public FilterType getFilterType() {
        return FilterType.VHS;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        overlayRenderer.init(context);
        // re-apply the current opacity to the inner filters
        setOpacity(getOpacity());
    }

    @Override
    public void onSizeChanged(int width, int height, int rotation) {
        super.onSizeChanged(width, height, rotation);
        textureFilter.setInput(new QuadBuffer());
        // Only a rotation of exactly 90 is handled: the group turns by 90 and the texture filter
        // turns back by -90. Any other value leaves both transforms unchanged.
        if (rotation == 90) {
            getTransform().setRotation(90.0F);
            textureFilter.getTransform().setRotation(-90.0F);
        }
        overlayRenderer.onSizeChanged(width, height, rotation);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer) {

        // Nothing is drawn while the render state is inactive.
        if (getRenderState().isActive() == false) {
            return;
        }

        super.onDraw(textureId, cubeBuffer);
    }

    @Override
    public void drawOverlay(Canvas canvas, long timestamp) {
        overlayRenderer.draw(canvas, timestamp);
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
