package unnamed;

/**
 * Base of an {@link AsyncStream} operator that works on the items of one source.
 */
public abstract class AbstractSourceOperator<T, U> extends AsyncStream<U> {

    protected final SingleSource<T> source;

    protected AbstractSourceOperator(SingleSource<T> source) {
        this.source = ObjectHelper.requireNonNull(source, "source is null");
    }
}
