/*
 * Callback that receives a Disposable on subscription, then a value or an error.
 */
package unnamed;

public interface ResultCallback<T> {

    void onSubscribe(Disposable disposable);

    void onSuccess(T value);

    void onError(Throwable error);
}
