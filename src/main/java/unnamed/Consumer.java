package unnamed;

/**
 * Takes a value, for example the value passing through {@link Observable#doOnNext(Consumer)}.
 */
public interface Consumer<T> {

    void accept(T t) throws Exception;
}
