package unnamed;

/**
 * Rethrows a caught Throwable from code that cannot declare it.
 */
public final class RxErrors {

    private RxErrors() {
    }

    /**
     * Throws the Throwable: an Error or a RuntimeException as it is, any other exception wrapped
     * in a RuntimeException. It never returns; the return type lets callers write
     * {@code throw RxErrors.propagate(t)}.
     */
    public static RuntimeException propagate(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
    }
}
