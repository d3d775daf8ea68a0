package unnamed;

import java.util.LinkedList;

/**
 * GL work queued from any thread to run on the GL thread at the next draw, in the order it was
 * queued.
 */
public final class DrawTaskQueue {

    private final LinkedList<Runnable> tasks = new LinkedList<>();

    public void add(Runnable task) {
        synchronized (tasks) {
            tasks.addLast(task);
        }
    }

    /** Runs the queued tasks, also those queued meanwhile; call on the GL thread. */
    public void runPending() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                if (tasks.isEmpty()) {
                    return;
                }
                task = tasks.removeFirst();
            }
            task.run();
        }
    }

    /** Drops the tasks not yet run. */
    public void clear() {
        synchronized (tasks) {
            tasks.clear();
        }
    }
}
