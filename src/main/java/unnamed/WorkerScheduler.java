package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * Runs the tasks it is given on its scheduler's thread, in the order given for tasks without
 * delay, until it is disposed. Disposing it cancels the tasks not yet run.
 */
public interface WorkerScheduler extends Disposable {

    Disposable schedule(Runnable run, long delay, TimeUnit unit);
}
