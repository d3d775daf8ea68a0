package unnamed;

/**
 * Settings shared by the text effect builders: the effect's length in milliseconds and whether it
 * runs in reverse (the text goes away instead of appearing). T is the concrete builder, so the
 * setters chain.
 */
public abstract class BaseBuilder<T extends BaseBuilder<T>> {

    long duration = 1000L;
    boolean reverse;

    @SuppressWarnings("unchecked")
    public T setDuration(long duration) {
        this.duration = duration;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setReverse(boolean reverse) {
        this.reverse = reverse;
        return (T) this;
    }

    public abstract TextEffect build();
}
