package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An observer of an {@link Observable} that can itself be disposed, which cancels its
 * subscription: register it with a presenter or a {@link CompositeDisposable}. Subclasses take the
 * value in onNext, or override onSuccess instead, and take the error in onError.
 */
public abstract class DisposableObserver<T> implements ResultCallback<T>, Disposable {

    private static final Disposable DISPOSED = () -> { };

    private final AtomicReference<Disposable> upstream = new AtomicReference<>();

    /**
     * Keeps the subscription. An observer disposed before it arrives disposes it at once; an
     * observer subscribed twice disposes the second one and reports it.
     */
    @Override
    public final void onSubscribe(Disposable d) {
        if (!upstream.compareAndSet(null, d)) {
            d.dispose();
            if (upstream.get() != DISPOSED) {
                RxPlugins.onError(new IllegalStateException("Disposable already set!"));
            }
        }
    }

    /**
     * Receives the value and passes it to onNext.
     */
    @Override
    public void onSuccess(T value) {
        onNext(value);
    }

    /**
     * Receives the value, unless onSuccess is overridden. An observer that overrides neither only
     * waits for the end of the work and ignores the value.
     */
    public void onNext(T value) {
    }

    @Override
    public abstract void onError(Throwable e);

    @Override
    public final void dispose() {
        Disposable d = upstream.getAndSet(DISPOSED);
        if (d != null && d != DISPOSED) {
            d.dispose();
        }
    }
}
