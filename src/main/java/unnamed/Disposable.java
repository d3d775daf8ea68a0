package unnamed;

/**
 * A subscription or resource that can be released. Disposing again has no further effect.
 */
public interface Disposable {

    void dispose();
}
