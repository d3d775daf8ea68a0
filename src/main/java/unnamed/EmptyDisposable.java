package unnamed;

/**
 * Disposable for a subscription that holds nothing to release, for example a task that was never
 * scheduled.
 */
public enum EmptyDisposable implements Disposable {
    INSTANCE;

    @Override
    public void dispose() {
        // Nothing is held, so there is nothing to release.
    }

    /**
     * Ends a subscription at once with the error: the observer receives this disposable and then
     * the error.
     */
    public static void error(Throwable error, ResultCallback<?> observer) {
        observer.onSubscribe(INSTANCE);
        observer.onError(error);
    }
}
