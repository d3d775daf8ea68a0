package unnamed;

/**
 * Maps a value to another value. Any exception ends the stream that applied it with an error.
 */
public interface Function<T, R> {

    R apply(T t) throws Exception;
}
