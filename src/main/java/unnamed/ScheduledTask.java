package unnamed;

import java.util.concurrent.Future;

/**
 * A task run by a scheduler's executor. Disposing it cancels the task; a task already running on
 * another thread is interrupted. An exception from the task goes to {@link RxPlugins#onError}.
 */
public abstract class ScheduledTask implements Runnable, Disposable {

    private final Runnable runnable;
    private Future<?> future;
    private Thread runner;
    private boolean disposed;
    private boolean finished;

    protected ScheduledTask(Runnable runnable) {
        this.runnable = runnable;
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
            runnable.run();
        } catch (Throwable ex) {
            RxPlugins.onError(ex);
        } finally {
            synchronized (this) {
                runner = null;
                finished = true;
                future = null;
            }
            onDone();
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
        onDone();
    }

    /**
     * Called after the task has run, and on the first dispose.
     */
    protected void onDone() {
    }
}
