package unnamed;

/**
 * The observer that {@link SubscribeOnTask} gives its source on the scheduler's thread, and that
 * {@link Observable#flatMap} gives the next stream. It passes the result on to the downstream
 * observer and records the source's subscription in the registry, so disposing it reaches
 * whatever runs at that moment.
 */
final class Subscriber<T> implements ResultCallback<T>, Disposable {

    private final ResultCallback<? super T> downstream;
    private final CallbackRegistry registry;

    Subscriber(ResultCallback<? super T> downstream, CallbackRegistry registry) {
        this.downstream = downstream;
        this.registry = registry;
    }

    @Override
    public void onSubscribe(Disposable d) {
        registry.replace(d);
    }

    @Override
    public void onSuccess(T value) {
        downstream.onSuccess(value);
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
