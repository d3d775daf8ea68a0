/*
 * Receives either a single result value or a failure.
 */
package unnamed;

public interface SingleEmitter<T> {
    void onSuccess(T result);

    void onError(Throwable throwable);
}
