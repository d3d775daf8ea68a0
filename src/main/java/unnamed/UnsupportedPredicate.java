package unnamed;

/**
 * Base for predicates whose {@link Predicate#test(Object)} must never be called.
 *
 * @param <T> the value type
 */
public abstract class UnsupportedPredicate<T> implements Predicate<T> {

    /**
     * This method is final so subclasses cannot override it. Any call throws
     * UnsupportedOperationException.
     */
    @Override
    public final boolean test(T t) {
        throw new UnsupportedOperationException("Should not be called");
    }

}
