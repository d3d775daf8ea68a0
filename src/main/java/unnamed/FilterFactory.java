package unnamed;

import com.pribelio.app.entity.VideoProject;

/**
 * Builds the filter of a FilterType for a source of the given sampler type. The colour filters
 * read 2D textures and come wrapped in a ShaderSourceVariant (which copies an external-OES
 * source into a texture and draws the unfiltered frame beneath, so their strength shows); the
 * VHS pipeline comes in a ShaderSource.
 */
public final class FilterFactory {

    private FilterFactory() {
    }

    public static BaseGlFilter create(FilterType filterType, SamplerType samplerType) {
        return create(filterType, samplerType, null);
    }

    /**
     * project feeds the overlay of the VHS pipeline (its date and title); null shows the current
     * date.
     */
    public static BaseGlFilter create(FilterType filterType, SamplerType samplerType, VideoProject project) {
        switch (filterType) {
            case NORMAL:
                return new BaseGlFilter(samplerType);
            case VHS:
                return new ShaderSource(new VhsFilterPipeline(project), samplerType);
            default:
                return new ShaderSourceVariant(createColorFilter(filterType), samplerType);
        }
    }

    private static BaseGlFilter createColorFilter(FilterType filterType) {
        switch (filterType) {
            case BW:
                return new SaturationFilter();
            case LUMI:
                return new GammaFilter();
            case TUMBO:
                return new ContrastFilter();
            case PERCI:
                return new ColorAdjustFilter();
            case CRIMZ:
            case BLOOP:
            case INTENSE:
                return new LookupFilter(filterType, SamplerType.SAMPLER_2D);
            default:
                throw new IllegalArgumentException("No colour filter for " + filterType);
        }
    }
}
