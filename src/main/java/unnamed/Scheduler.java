package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * Decides the thread that stream work runs on. Work is run through workers, see
 * {@link #createWorker()}.
 */
public abstract class Scheduler {

    /**
     * A new worker. The caller disposes it when its work is done.
     */
    public abstract Worker createWorker();

    /**
     * Runs the task once after the delay (at once for zero) on a worker of its own, which is
     * released after the run. Disposing the result cancels the task if it has not run yet.
     */
    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        Worker w = createWorker();
        DisposeTask task = new DisposeTask(RxPlugins.onSchedule(run), w);
        w.schedule(task, delay, unit);
        return task;
    }

    /**
     * A worker of a scheduler: see {@link WorkerScheduler}.
     */
    public abstract static class Worker implements WorkerScheduler {

        /**
         * Runs the task as soon as the worker can.
         */
        public Disposable schedule(Runnable run) {
            return schedule(run, 0L, TimeUnit.NANOSECONDS);
        }
    }

    /**
     * Runs a task on its worker and then disposes the worker.
     */
    static final class DisposeTask implements Runnable, Disposable {
        private final Runnable run;
        private final Worker worker;

        DisposeTask(Runnable run, Worker worker) {
            this.run = run;
            this.worker = worker;
        }

        @Override
        public void run() {
            try {
                run.run();
            } finally {
                worker.dispose();
            }
        }

        @Override
        public void dispose() {
            worker.dispose();
        }
    }
}
