package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stream of any number of items, then a completion or an error. Nothing runs until it is
 * subscribed. The items are given on the thread that produces them.
 */
public abstract class AsyncStream<T> implements SingleSource<T> {

    /**
     * Starts the stream for one observer.
     */
    protected abstract void subscribeActual(SingleObserver<? super T> observer);

    @Override
    public final void subscribe(SingleObserver<? super T> observer) {
        ObjectHelper.requireNonNull(observer, "observer is null");
        subscribeActual(observer);
    }

    /**
     * Gives the items of the array in order, then completes.
     */
    @SafeVarargs
    public static <T> AsyncStream<T> fromArray(T... items) {
        ObjectHelper.requireNonNull(items, "items is null");
        return fromIterable(Arrays.asList(items));
    }

    /**
     * Gives the items of the iterable in order, then completes. A null item ends the stream with a
     * NullPointerException.
     */
    public static <T> AsyncStream<T> fromIterable(Iterable<? extends T> source) {
        return new FromIterable<>(ObjectHelper.requireNonNull(source, "source is null"));
    }

    /**
     * Subscribes to the stream the mapper makes from each item and gives all their items, in the
     * order they come. It completes when this stream and all those streams have completed; the
     * first error ends it.
     */
    public final <R> AsyncStream<R> flatMap(Function<? super T, ? extends SingleSource<? extends R>> mapper) {
        return new FlatMap<>(this, ObjectHelper.requireNonNull(mapper, "mapper is null"));
    }

    /**
     * Gives the mapper's result for each item. An exception from the mapper, or a null result,
     * ends the stream with that error.
     */
    public final <R> AsyncStream<R> map(Function<? super T, ? extends R> mapper) {
        return new ObservableMap<>(this, ObjectHelper.requireNonNull(mapper, "mapper is null"));
    }

    /**
     * Runs the stream and ignores its items. An error goes to {@link RxPlugins#onError}.
     * Disposing the result stops the stream.
     */
    public final Disposable subscribe() {
        IgnoringObserver<T> observer = new IgnoringObserver<>();
        subscribe(observer);
        return observer;
    }

    static final class FromIterable<T> extends AsyncStream<T> {
        final Iterable<? extends T> source;

        FromIterable(Iterable<? extends T> source) {
            this.source = source;
        }

        @Override
        protected void subscribeActual(SingleObserver<? super T> observer) {
            CallbackRegistry subscription = new CallbackRegistry();
            observer.onSubscribe(subscription);
            Iterator<? extends T> it;
            try {
                it = source.iterator();
            } catch (Throwable ex) {
                observer.onError(ex);
                return;
            }
            while (!subscription.isDisposed()) {
                T item;
                try {
                    if (!it.hasNext()) {
                        observer.onComplete();
                        return;
                    }
                    item = ObjectHelper.requireNonNull(it.next(), "The iterator returned a null value");
                } catch (Throwable ex) {
                    observer.onError(ex);
                    return;
                }
                observer.onNext(item);
            }
        }
    }

    static final class FlatMap<T, R> extends AbstractSourceOperator<T, R> {
        final Function<? super T, ? extends SingleSource<? extends R>> mapper;

        FlatMap(SingleSource<T> source, Function<? super T, ? extends SingleSource<? extends R>> mapper) {
            super(source);
            this.mapper = mapper;
        }

        @Override
        protected void subscribeActual(SingleObserver<? super R> observer) {
            source.subscribe(new MergeObserver<T, R>(observer, mapper));
        }
    }

    /**
     * Subscribes to each inner stream and passes their items on one at a time. It counts the
     * streams still running, this one included, and completes when none is left.
     */
    static final class MergeObserver<T, R> implements SingleObserver<T>, Disposable {
        final SingleObserver<? super R> downstream;
        final Function<? super T, ? extends SingleSource<? extends R>> mapper;
        final CompositeDisposable subscriptions = new CompositeDisposable();
        final AtomicInteger active = new AtomicInteger(1);
        final AtomicBoolean terminated = new AtomicBoolean();
        Disposable upstream;

        MergeObserver(SingleObserver<? super R> downstream,
                      Function<? super T, ? extends SingleSource<? extends R>> mapper) {
            this.downstream = downstream;
            this.mapper = mapper;
        }

        @Override
        public void onSubscribe(Disposable d) {
            if (DisposableHelper.validate(upstream, d)) {
                upstream = d;
                subscriptions.add(d);
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T item) {
            SingleSource<? extends R> inner;
            try {
                inner = ObjectHelper.requireNonNull(mapper.apply(item), "The mapper returned a null source");
            } catch (Throwable ex) {
                upstream.dispose();
                onError(ex);
                return;
            }
            if (terminated.get()) {
                return;
            }
            active.incrementAndGet();
            inner.subscribe(new InnerObserver());
        }

        @Override
        public void onError(Throwable e) {
            if (terminated.compareAndSet(false, true)) {
                subscriptions.dispose();
                downstream.onError(e);
            } else {
                RxPlugins.onError(e);
            }
        }

        @Override
        public void onComplete() {
            sourceDone();
        }

        void sourceDone() {
            if (active.decrementAndGet() == 0 && terminated.compareAndSet(false, true)) {
                downstream.onComplete();
            }
        }

        synchronized void emit(R item) {
            if (!terminated.get()) {
                downstream.onNext(item);
            }
        }

        @Override
        public void dispose() {
            terminated.set(true);
            subscriptions.dispose();
        }

        final class InnerObserver implements SingleObserver<R> {
            Disposable subscription;

            @Override
            public void onSubscribe(Disposable d) {
                subscription = d;
                subscriptions.add(d);
            }

            @Override
            public void onSuccess(R item) {
                emit(item);
            }

            @Override
            public void onError(Throwable e) {
                MergeObserver.this.onError(e);
            }

            @Override
            public void onComplete() {
                if (subscription != null) {
                    subscriptions.delete(subscription);
                }
                sourceDone();
            }
        }
    }

    /**
     * The observer of {@link #subscribe()}.
     */
    static final class IgnoringObserver<T> implements SingleObserver<T>, Disposable {
        final CallbackRegistry upstream = new CallbackRegistry();

        @Override
        public void onSubscribe(Disposable d) {
            upstream.replace(d);
        }

        @Override
        public void onSuccess(T value) {
            // The items are not wanted; subscribe() only runs the stream.
        }

        @Override
        public void onError(Throwable e) {
            RxPlugins.onError(e);
        }

        @Override
        public void onComplete() {
            upstream.dispose();
        }

        @Override
        public void dispose() {
            upstream.dispose();
        }
    }
}
