package unnamed;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A stream of one value: work that ends with a single result or an error. Nothing runs until it
 * is subscribed, and each subscription runs the work again. Observers receive
 * {@link ResultCallback#onSubscribe}, then onSuccess or onError; disposing the subscription stops
 * the delivery.
 */
public abstract class Observable<T> {

    /**
     * Starts the work for one observer.
     */
    protected abstract void subscribeActual(ResultCallback<? super T> observer);

    /**
     * A stream whose work is the emitter: it runs on each subscription and gives its result to the
     * callback. Only the first result or error is delivered, and none after dispose. A null value
     * is delivered as a NullPointerException.
     */
    public static <T> Observable<T> create(Emitter<T> source) {
        return new Create<>(ObjectHelper.requireNonNull(source, "source is null"));
    }

    /**
     * Runs the subscription, and so the work of the stream above, on the scheduler.
     */
    public final Observable<T> subscribeOn(Scheduler scheduler) {
        return new SubscribeOnTask<>(this, scheduler);
    }

    /**
     * Delivers the result and the error on the scheduler.
     */
    public final Observable<T> observeOn(Scheduler scheduler) {
        return new ObserveOn<>(this, ObjectHelper.requireNonNull(scheduler, "scheduler is null"));
    }

    /**
     * After this stream's value, subscribes to the stream the mapper makes from it and gives that
     * stream's result. The next stream is subscribed on the thread that delivered the value.
     */
    public final <R> Observable<R> flatMap(Function<? super T, ? extends Observable<? extends R>> mapper) {
        return new FlatMap<>(this, ObjectHelper.requireNonNull(mapper, "mapper is null"));
    }

    /**
     * After this stream's value, subscribes to next and gives its result: next runs only when this
     * stream succeeded.
     */
    public final <R> Observable<R> flatMap(final Observable<? extends R> next) {
        ObjectHelper.requireNonNull(next, "next is null");
        return flatMap(value -> next);
    }

    /**
     * Runs the consumer with the value before it is passed on. An exception from the consumer is
     * passed on as the error instead.
     */
    public final Observable<T> doOnNext(Consumer<? super T> onNext) {
        return new DoOnNext<>(this, ObjectHelper.requireNonNull(onNext, "onNext is null"));
    }

    /**
     * Runs the consumer when the subscription starts, on the subscribing thread. An exception from
     * it cancels the subscription and is passed on as the error.
     */
    public final Observable<T> doOnSubscribe(Consumer<? super Disposable> onSubscribe) {
        return new DoOnSubscribe<>(this, ObjectHelper.requireNonNull(onSubscribe, "onSubscribe is null"));
    }

    /**
     * Runs the action once after the result or the error has been delivered, or on dispose. An
     * exception from it goes to {@link RxPlugins#onError}.
     */
    public final Observable<T> doFinally(CompletionAction onFinally) {
        return new DoFinally<>(this, ObjectHelper.requireNonNull(onFinally, "onFinally is null"));
    }

    /**
     * Subscribes the observer, which starts the work.
     */
    public final void subscribe(ResultCallback<? super T> observer) {
        ObjectHelper.requireNonNull(observer, "observer is null");
        subscribeActual(observer);
    }

    /**
     * Subscribes the observer and returns it, for example to register it as a Disposable.
     */
    public final <E extends ResultCallback<? super T>> E subscribeWith(E observer) {
        subscribe(observer);
        return observer;
    }

    /**
     * Starts the work and ignores its value. An error goes to {@link RxPlugins#onError}.
     * Disposing the result cancels the delivery.
     */
    public final Disposable subscribe() {
        return subscribeWith(new DisposableObserver<T>() {
            @Override
            public void onError(Throwable e) {
                RxPlugins.onError(e);
            }
        });
    }

    static final class Create<T> extends Observable<T> {
        final Emitter<T> source;

        Create(Emitter<T> source) {
            this.source = source;
        }

        @Override
        protected void subscribeActual(ResultCallback<? super T> observer) {
            CreateEmitter<T> parent = new CreateEmitter<>(observer);
            observer.onSubscribe(parent);
            try {
                source.subscribe(parent);
            } catch (Throwable ex) {
                parent.onError(ex);
            }
        }
    }

    /**
     * The callback given to the emitter. Its flag is set by the first result, the first error or
     * dispose; after that nothing more is delivered.
     */
    static final class CreateEmitter<T> extends AtomicBoolean implements SingleEmitter<T>, Disposable {
        final ResultCallback<? super T> downstream;

        CreateEmitter(ResultCallback<? super T> downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSuccess(T value) {
            if (value == null) {
                onError(new NullPointerException("onSuccess called with null."));
                return;
            }
            if (compareAndSet(false, true)) {
                downstream.onSuccess(value);
            }
        }

        @Override
        public void onError(Throwable error) {
            if (error == null) {
                error = new NullPointerException("onError called with null.");
            }
            if (compareAndSet(false, true)) {
                downstream.onError(error);
            } else {
                RxPlugins.onError(error);
            }
        }

        @Override
        public void dispose() {
            set(true);
        }
    }

    static final class ObserveOn<T> extends Observable<T> {
        final Observable<T> source;
        final Scheduler scheduler;

        ObserveOn(Observable<T> source, Scheduler scheduler) {
            this.source = source;
            this.scheduler = scheduler;
        }

        @Override
        protected void subscribeActual(ResultCallback<? super T> observer) {
            source.subscribe(new ObserveOnObserver<>(observer, scheduler));
        }
    }

    /**
     * Keeps the result and schedules its delivery; dispose cancels a delivery not yet made.
     */
    static final class ObserveOnObserver<T> implements ResultCallback<T>, Disposable, Runnable {
        final ResultCallback<? super T> downstream;
        final Scheduler scheduler;
        Disposable upstream;
        volatile Disposable task;
        volatile boolean disposed;
        T value;
        Throwable error;

        ObserveOnObserver(ResultCallback<? super T> downstream, Scheduler scheduler) {
            this.downstream = downstream;
            this.scheduler = scheduler;
        }

        @Override
        public void onSubscribe(Disposable d) {
            if (DisposableHelper.validate(upstream, d)) {
                upstream = d;
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T value) {
            this.value = value;
            schedule();
        }

        @Override
        public void onError(Throwable error) {
            this.error = error;
            schedule();
        }

        private void schedule() {
            if (disposed) {
                return;
            }
            Disposable t = scheduler.scheduleDirect(this, 0L, TimeUnit.NANOSECONDS);
            task = t;
            if (disposed) {
                t.dispose();
            }
        }

        @Override
        public void run() {
            if (disposed) {
                return;
            }
            Throwable e = error;
            if (e != null) {
                error = null;
                downstream.onError(e);
            } else {
                T v = value;
                value = null;
                downstream.onSuccess(v);
            }
        }

        @Override
        public void dispose() {
            disposed = true;
            upstream.dispose();
            Disposable t = task;
            if (t != null) {
                t.dispose();
            }
        }
    }

    static final class FlatMap<T, R> extends Observable<R> {
        final Observable<T> source;
        final Function<? super T, ? extends Observable<? extends R>> mapper;

        FlatMap(Observable<T> source, Function<? super T, ? extends Observable<? extends R>> mapper) {
            this.source = source;
            this.mapper = mapper;
        }

        @Override
        protected void subscribeActual(ResultCallback<? super R> observer) {
            source.subscribe(new FlatMapObserver<T, R>(observer, mapper));
        }
    }

    /**
     * Holds the subscription of the first stream, then that of the next one, so dispose reaches
     * whichever runs.
     */
    static final class FlatMapObserver<T, R> implements ResultCallback<T>, Disposable {
        final ResultCallback<? super R> downstream;
        final Function<? super T, ? extends Observable<? extends R>> mapper;
        final CallbackRegistry registry = new CallbackRegistry();

        FlatMapObserver(ResultCallback<? super R> downstream,
                        Function<? super T, ? extends Observable<? extends R>> mapper) {
            this.downstream = downstream;
            this.mapper = mapper;
        }

        @Override
        public void onSubscribe(Disposable d) {
            if (registry.replace(d)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T value) {
            Observable<? extends R> next;
            try {
                next = ObjectHelper.requireNonNull(mapper.apply(value), "The mapper returned a null Observable");
            } catch (Throwable ex) {
                downstream.onError(ex);
                return;
            }
            if (!registry.isDisposed()) {
                next.subscribe(new Subscriber<R>(downstream, registry));
            }
        }

        @Override
        public void onError(Throwable error) {
            downstream.onError(error);
        }

        @Override
        public void dispose() {
            registry.dispose();
        }
    }

    static final class DoOnNext<T> extends Observable<T> {
        final Observable<T> source;
        final Consumer<? super T> onNext;

        DoOnNext(Observable<T> source, Consumer<? super T> onNext) {
            this.source = source;
            this.onNext = onNext;
        }

        @Override
        protected void subscribeActual(final ResultCallback<? super T> observer) {
            source.subscribe(new ResultCallback<T>() {
                @Override
                public void onSubscribe(Disposable d) {
                    observer.onSubscribe(d);
                }

                @Override
                public void onSuccess(T value) {
                    try {
                        onNext.accept(value);
                    } catch (Throwable ex) {
                        observer.onError(ex);
                        return;
                    }
                    observer.onSuccess(value);
                }

                @Override
                public void onError(Throwable error) {
                    observer.onError(error);
                }
            });
        }
    }

    static final class DoOnSubscribe<T> extends Observable<T> {
        final Observable<T> source;
        final Consumer<? super Disposable> onSubscribe;

        DoOnSubscribe(Observable<T> source, Consumer<? super Disposable> onSubscribe) {
            this.source = source;
            this.onSubscribe = onSubscribe;
        }

        @Override
        protected void subscribeActual(final ResultCallback<? super T> observer) {
            source.subscribe(new ResultCallback<T>() {
                boolean done;

                @Override
                public void onSubscribe(Disposable d) {
                    try {
                        onSubscribe.accept(d);
                    } catch (Throwable ex) {
                        done = true;
                        d.dispose();
                        EmptyDisposable.error(ex, observer);
                        return;
                    }
                    observer.onSubscribe(d);
                }

                @Override
                public void onSuccess(T value) {
                    if (!done) {
                        observer.onSuccess(value);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    if (done) {
                        RxPlugins.onError(error);
                        return;
                    }
                    observer.onError(error);
                }
            });
        }
    }

    static final class DoFinally<T> extends Observable<T> {
        final Observable<T> source;
        final CompletionAction onFinally;

        DoFinally(Observable<T> source, CompletionAction onFinally) {
            this.source = source;
            this.onFinally = onFinally;
        }

        @Override
        protected void subscribeActual(ResultCallback<? super T> observer) {
            source.subscribe(new DoFinallyObserver<>(observer, onFinally));
        }
    }

    static final class DoFinallyObserver<T> extends AtomicBoolean implements ResultCallback<T>, Disposable {
        final ResultCallback<? super T> downstream;
        final CompletionAction onFinally;
        Disposable upstream;

        DoFinallyObserver(ResultCallback<? super T> downstream, CompletionAction onFinally) {
            this.downstream = downstream;
            this.onFinally = onFinally;
        }

        @Override
        public void onSubscribe(Disposable d) {
            if (DisposableHelper.validate(upstream, d)) {
                upstream = d;
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T value) {
            try {
                downstream.onSuccess(value);
            } finally {
                runFinally();
            }
        }

        @Override
        public void onError(Throwable error) {
            try {
                downstream.onError(error);
            } finally {
                runFinally();
            }
        }

        @Override
        public void dispose() {
            upstream.dispose();
            runFinally();
        }

        private void runFinally() {
            if (compareAndSet(false, true)) {
                try {
                    onFinally.run();
                } catch (Throwable ex) {
                    RxPlugins.onError(ex);
                }
            }
        }
    }
}
