package unnamed;

/**
 * Checks for the Disposable an observer receives in onSubscribe.
 */
public final class DisposableHelper {

    private DisposableHelper() {
    }

    /**
     * Returns true when next may become the observer's upstream: it is not null and no upstream
     * is set yet. A second upstream is disposed and reported to {@link RxPlugins#onError}, since an
     * observer must be subscribed only once.
     */
    public static boolean validate(Disposable current, Disposable next) {
        if (next == null) {
            RxPlugins.onError(new NullPointerException("next is null"));
            return false;
        }
        if (current != null) {
            next.dispose();
            RxPlugins.onError(new IllegalStateException("Disposable already set!"));
            return false;
        }
        return true;
    }
}
