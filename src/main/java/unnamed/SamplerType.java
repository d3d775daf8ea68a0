/*
 * Texture sampler kinds passed to a GL filter's constructor.
 */
package unnamed;

public enum SamplerType {
    SAMPLER_2D,
    SAMPLER_EXTERNAL_OES
}
