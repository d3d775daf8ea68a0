package unnamed;

/**
 * A task given straight to a scheduler's executor. Disposing it cancels the task; a task already
 * running on another thread is interrupted. An exception from the task goes to
 * {@link RxPlugins#onError}.
 */
public final class ScheduledDirectTask extends ScheduledTask {

    public ScheduledDirectTask(Runnable runnable) {
        super(runnable);
    }
}
