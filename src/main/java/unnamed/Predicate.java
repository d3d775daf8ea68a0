package unnamed;

/**
 * Tests a value.
 */
public interface Predicate<T> {

    boolean test(T t) throws Exception;
}
