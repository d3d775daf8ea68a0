package unnamed;

import java.util.concurrent.Callable;

/**
 * A task scheduled by a worker. It stays in the worker's task set until it has run or is
 * disposed, so disposing the worker cancels it. Disposing it cancels the task; a task already
 * running on another thread is interrupted. An exception from the task goes to
 * {@link RxPlugins#onError}.
 */
public final class ScheduledRunnable extends ScheduledTask implements Callable<Object> {

    private final CompositeDisposable parent;

    public ScheduledRunnable(Runnable actual, CompositeDisposable parent) {
        super(actual);
        this.parent = parent;
    }

    @Override
    public Object call() {
        run();
        return null;
    }

    /**
     * Leaves the worker's task set.
     */
    @Override
    protected void onDone() {
        if (parent != null) {
            parent.delete(this);
        }
    }
}
