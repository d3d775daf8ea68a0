/*
 * Adapts a SingleSource into an Observable that reports one result: the success value, or
 * defaultValue if none arrived before completion. SingleElementObserver sits between the source
 * and downstream. It passes itself down as the Disposable, holds the value until onComplete and
 * turns a second value into an IllegalArgumentException. The done flag lets downstream get at most
 * one terminal event.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class SingleElementObservable<T> extends Observable<T> {
    final SingleSource<? extends T> source;
    final T defaultValue;

    public SingleElementObservable(SingleSource<? extends T> source, T defaultValue) {
        this.source = source;
        this.defaultValue = defaultValue;
    }

    @Override
    public void subscribeActual(ResultCallback<? super T> observer) {
        source.subscribe(new SingleElementObserver<T>(observer, defaultValue));
    }

    static final class SingleElementObserver<T> implements SingleObserver<T>, Disposable {
        final ResultCallback<? super T> downstream;
        final T fallbackValue;
        Disposable upstream;
        T value;
        boolean done;

        SingleElementObserver(ResultCallback<? super T> downstream, T fallbackValue) {
            this.downstream = downstream;
            this.fallbackValue = fallbackValue;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // Only a Disposable that passes validate is stored and announced; downstream receives
            // this observer, so its dispose reaches upstream.
            if (DisposableHelper.validate(this.upstream, d)) {
                this.upstream = d;
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T value) {
            if (done) {
                return;
            }
            // A second value while one is held means more than one element: upstream is cancelled
            // and downstream gets an error instead of any value.
            if (this.value != null) {
                done = true;
                upstream.dispose();
                downstream.onError(new IllegalArgumentException("Sequence contains more than one element!"));
                return;
            }
            this.value = value;
        }

        @Override
        public void dispose() {
            upstream.dispose();
        }

        @Override
        public void onError(Throwable e) {
            // After termination, errors go to RxPlugins.onError so downstream receives only one
            // terminal event.
            if (done) {
                RxPlugins.onError(e);
                return;
            }
            done = true;
            downstream.onError(e);
        }

        @Override
        public void onComplete() {
            if (done) {
                return;
            }
            done = true;
            T v = value;
            // Cleared before emitting so the observer no longer holds the value after termination.
            value = null;
            if (v == null) {
                v = fallbackValue;
            }
            // With neither a value nor a non-null fallback, e.g. an empty source and a null
            // defaultValue, downstream gets NoSuchElementException.
            if (v != null) {
                downstream.onSuccess(v);
            } else {
                downstream.onError(new NoSuchElementException());
            }
        }
    }
}
