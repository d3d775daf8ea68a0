package unnamed;

/**
 * Base of an operator's observer that passes items from its upstream to its downstream and can
 * take part in fusion: when the upstream is a {@link QueueDisposable}, the downstream may pull
 * through this observer's poll instead.
 */
public abstract class BasicFuseableObserver<T, R> implements SingleObserver<T>, QueueDisposable<R> {

    protected final SingleObserver<? super R> downstream;
    protected Disposable upstream;
    /** The upstream as a queue, when it is one. */
    protected QueueDisposable<T> queue;
    /** Whether a terminal event was received. */
    protected boolean done;
    /** The fusion mode the upstream granted, {@link QueueDisposable#NONE} if none. */
    protected int sourceMode;

    public BasicFuseableObserver(SingleObserver<? super R> downstream) {
        this.downstream = downstream;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onSubscribe(Disposable d) {
        if (DisposableHelper.validate(this.upstream, d)) {
            this.upstream = d;
            if (d instanceof QueueDisposable) {
                this.queue = (QueueDisposable<T>) d;
            }
            downstream.onSubscribe(this);
        }
    }

    @Override
    public final void onSuccess(T value) {
        onNext(value);
    }

    @Override
    public abstract void onNext(T value);

    @Override
    public void onError(Throwable e) {
        if (done) {
            RxPlugins.onError(e);
            return;
        }
        done = true;
        downstream.onError(e);
    }

    /**
     * Cancels the upstream and ends the stream with the error, for example a failed mapper.
     */
    protected final void fail(Throwable t) {
        upstream.dispose();
        onError(t);
    }

    @Override
    public void onComplete() {
        if (done) {
            return;
        }
        done = true;
        downstream.onComplete();
    }

    /**
     * Passes the fusion request on to the upstream, unless the request allows no thread boundary
     * to be crossed, since this observer's work would then move to the polling thread.
     */
    protected final int transitiveBoundaryFusion(int mode) {
        QueueDisposable<T> qd = this.queue;
        if (qd != null && (mode & BOUNDARY) == 0) {
            int m = qd.requestFusion(mode);
            if (m != NONE) {
                sourceMode = m;
            }
            return m;
        }
        return NONE;
    }

    @Override
    public void dispose() {
        upstream.dispose();
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public void clear() {
        queue.clear();
    }

    /**
     * Items are only pulled from a fused observer, never offered to it.
     */
    @Override
    public final boolean offer(R value) {
        throw new UnsupportedOperationException("Should not be called!");
    }
}
