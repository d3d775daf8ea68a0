package unnamed;

/**
 * Observer of a {@link SingleSource}: onSubscribe, then any number of items, then onComplete or
 * onError. Sources signal each item through onNext, which passes it to onSuccess unless the
 * observer overrides onNext; so an observer takes its items in either method.
 */
public interface SingleObserver<T> {

    void onSubscribe(Disposable d);

    void onSuccess(T value);

    default void onNext(T value) {
        onSuccess(value);
    }

    void onError(Throwable e);

    void onComplete();
}
