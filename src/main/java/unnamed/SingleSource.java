package unnamed;

/**
 * A source of any number of items, see {@link AsyncStream}.
 */
public interface SingleSource<T> {

    void subscribe(SingleObserver<? super T> observer);
}
