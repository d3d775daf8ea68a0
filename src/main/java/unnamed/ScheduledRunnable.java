package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * A task scheduled by a worker. It stays in the worker's task set until it has run or is
 * disposed, so disposing the worker cancels it. Disposing it cancels the task; a task already
 * running on another thread is interrupted. An exception from the task goes to
 * {@link RxPlugins#onError}.
 */
public final class ScheduledRunnable implements Runnable, Callable<Object>, Disposable {

    private final Runnable actual;
    private final CompositeDisposable parent;
    private Future<?> future;
    private Thread runner;
    private boolean disposed;
    private boolean finished;

    public ScheduledRunnable(Runnable actual, CompositeDisposable parent) {
        this.actual = actual;
        this.parent = parent;
    }

    @Override
    public Object call() {
        run();
        return null;
    }

    @Override
    public void run() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            runner = Thread.currentThread();
        }
        try {
            actual.run();
        } catch (Throwable ex) {
            RxPlugins.onError(ex);
        } finally {
            synchronized (this) {
                runner = null;
                finished = true;
                future = null;
            }
            if (parent != null) {
                parent.delete(this);
            }
        }
    }

    /**
     * Keeps the executor's Future so dispose can cancel it. A task disposed before its Future
     * arrives has that Future cancelled here.
     */
    public void setFuture(Future<?> f) {
        synchronized (this) {
            if (finished) {
                return;
            }
            if (!disposed) {
                future = f;
                return;
            }
        }
        f.cancel(false);
    }

    @Override
    public void dispose() {
        Future<?> f;
        boolean interrupt;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            f = future;
            future = null;
            interrupt = runner != null && runner != Thread.currentThread();
        }
        if (f != null) {
            f.cancel(interrupt);
        }
        if (parent != null) {
            parent.delete(this);
        }
    }
}
