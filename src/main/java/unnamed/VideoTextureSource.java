/*
 * Holds a quad buffer created in the constructor and a filter sampling an external OES texture, so
 * a video SurfaceTexture can be read as a GL texture id; configure must run before getTextureId or
 * setSurfaceTexture, since the filter is null until then.
 */
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;

/**
 * Reusable class for passing video SurfaceTexture as OpenGL textureID.
 */
public class VideoTextureSource {
	private Context context;
	private BaseGlFilter externalFilter;
	private QuadBuffer quad;

	public VideoTextureSource(Context context) {
		this.context = context;
		quad = new QuadBuffer();
		quad.create();
	}

	public void configure(FilterType type) {
		externalFilter = FilterFactory.create(type, SamplerType.SAMPLER_EXTERNAL_OES);
		externalFilter.init(context, quad);
	}

	public int getTextureId() {
		return externalFilter.getOutputTextureId();
	}

	public void setSurfaceTexture(SurfaceTexture st) {
		externalFilter.setSurfaceTexture(st);
	}

	public QuadBuffer getQuad() {
		return quad;
	}
}
