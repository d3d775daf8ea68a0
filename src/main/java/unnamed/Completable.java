package unnamed;

/**
 * Work that gives no value, only its completion or an error. It is carried by an
 * {@link Observable} whose single value marks the completion.
 */
public final class Completable {

    private final Observable<Boolean> stream;

    private Completable(Observable<Boolean> stream) {
        this.stream = stream;
    }

    /**
     * The work runs on each subscription, on the thread chosen by subscribeOn.
     */
    public static Completable create(final CompletableOnSubscribe source) {
        ObjectHelper.requireNonNull(source, "source is null");
        return new Completable(Observable.create(callback -> source.subscribe(new CompletableEmitter() {
            @Override
            public void onComplete() {
                callback.onSuccess(Boolean.TRUE);
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        })));
    }

    public Completable subscribeOn(Scheduler scheduler) {
        return new Completable(stream.subscribeOn(scheduler));
    }

    public Completable observeOn(Scheduler scheduler) {
        return new Completable(stream.observeOn(scheduler));
    }

    /**
     * Starts the work and runs onComplete when it completes. An error, or an exception from
     * onComplete, goes to {@link RxPlugins#onError}. Disposing the result cancels the rest.
     */
    public Disposable subscribe(final CompletionAction onComplete) {
        ObjectHelper.requireNonNull(onComplete, "onComplete is null");
        return stream.subscribeWith(new DisposableObserver<Boolean>() {
            @Override
            public void onNext(Boolean done) {
                try {
                    onComplete.run();
                } catch (Throwable ex) {
                    RxPlugins.onError(ex);
                }
            }

            @Override
            public void onError(Throwable e) {
                RxPlugins.onError(e);
            }
        });
    }

    /**
     * Starts the work without waiting for it. An error goes to {@link RxPlugins#onError}.
     */
    public Disposable subscribe() {
        return stream.subscribe();
    }
}
