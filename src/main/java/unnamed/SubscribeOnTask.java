package unnamed;

/**
 * {@link Observable#subscribeOn(Scheduler)}: subscribes to the source on a worker of the
 * scheduler, so the source's work runs on that thread. The result then comes on whatever thread
 * the source gives it.
 */
final class SubscribeOnTask<T> extends Observable<T> {

    final Observable<T> source;
    final Scheduler scheduler;

    SubscribeOnTask(Observable<T> source, Scheduler scheduler) {
        this.source = ObjectHelper.requireNonNull(source, "source is null");
        this.scheduler = ObjectHelper.requireNonNull(scheduler, "scheduler is null");
    }

    @Override
    protected void subscribeActual(ResultCallback<? super T> observer) {
        CallbackRegistry registry = new CallbackRegistry();
        Subscriber<T> subscriber = new Subscriber<>(observer, registry);
        observer.onSubscribe(subscriber);
        Scheduler.Worker worker = scheduler.createWorker();
        // Until the source is subscribed, disposing releases the worker, which drops the task.
        if (registry.replace(worker)) {
            worker.schedule(DeferredRunnable.create(this, worker, registry, subscriber));
        }
    }

    /**
     * Runs on the worker: subscribes the source unless the subscription was disposed meanwhile,
     * then releases the worker.
     */
    static <T> void runTask(
            SubscribeOnTask<T> parent,
            WorkerScheduler worker,
            CallbackRegistry registry,
            Subscriber<T> subscriber) {
        try {
            if (!registry.isDisposed()) {
                parent.source.subscribe(subscriber);
            }
        } finally {
            worker.dispose();
        }
    }
}
