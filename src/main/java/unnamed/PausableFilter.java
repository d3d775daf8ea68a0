/*
 * Keeps a volatile enabled flag that pause clears and resume sets, so writes made on one thread
 * are seen on others.
 */
package unnamed;

public class PausableFilter extends BaseGlFilter {

    protected volatile boolean enabled = true;

    @Override
    public void pause() {
        this.enabled = false;
    }

    @Override
    public void resume() {
        this.enabled = true;
    }

    public PausableFilter(SamplerType samplerType) {
        super(samplerType);
    }
}
