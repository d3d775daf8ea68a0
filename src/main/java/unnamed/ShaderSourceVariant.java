package unnamed;

import android.content.Context;

import java.nio.FloatBuffer;

/**
 * A ShaderSource that first draws the source unfiltered and then the wrapped filter over it, so
 * the wrapped filter's opacity (the filter strength) mixes filtered and original frame.
 */
public class ShaderSourceVariant extends ShaderSource {

    private final BaseGlFilter plainFilter;

    public ShaderSourceVariant(BaseGlFilter wrappedFilter, SamplerType sourceType) {
        super(wrappedFilter, sourceType);
        plainFilter = new BaseGlFilter(wrappedFilter.getSamplerType());
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);
        plainFilter.init(context);
    }

    @Override
    public void onSizeChanged(int width, int height, int rotation) {
        super.onSizeChanged(width, height, rotation);
        plainFilter.onSizeChanged(width, height, rotation);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertices) {
        int source = copySource(textureId, vertices);
        FloatBuffer drawVertices = source == textureId ? vertices : null;
        plainFilter.getTransform().set(getTransform());
        plainFilter.onDraw(source, drawVertices);
        getWrappedFilter().onDraw(source, drawVertices);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        plainFilter.cleanUp();
    }
}
