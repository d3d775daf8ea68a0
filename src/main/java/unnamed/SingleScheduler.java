/*
 * Runs tasks on one scheduled executor held in an atomic reference, either directly through
 * scheduleDirect or through workers that track their tasks so that disposing a worker cancels
 * them. Both paths pass each runnable through RxPlugins.onSchedule first and report a rejected
 * submission to RxPlugins.onError instead of throwing. A delay of zero or less submits at once; a
 * positive delay is scheduled.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class SingleScheduler extends Scheduler {
    static final NamedThreadFactory PRIORITY_FACTORY;
    static final ScheduledExecutorService SHUTDOWN_EXECUTOR = Executors.newScheduledThreadPool(0);
    final AtomicReference<ScheduledExecutorService> executor;

    static {
        // The executor is shut down right after creation, so it accepts no tasks.
        SHUTDOWN_EXECUTOR.shutdown();
        // Thread priority comes from the rx2.single-priority system property, defaulting to 5 and
        // clamped to 1 through 10; for example, 20 becomes 10 and 0 becomes 1.
        int priority = Math.max(1, Math.min(10, Integer.getInteger("rx2.single-priority", 5).intValue()));
        PRIORITY_FACTORY = new NamedThreadFactory("RxSingleScheduler", priority, true);
    }

    public SingleScheduler() {
        this(PRIORITY_FACTORY);
    }

    static ScheduledExecutorService createExecutor(ThreadFactory threadFactory) {
        return ExecutorFactory.create(threadFactory);
    }

    public SingleScheduler(ThreadFactory threadFactory) {
        this.executor = new AtomicReference<>();
        this.executor.lazySet(createExecutor(threadFactory));
    }

    @Override
    public Scheduler.Worker createWorker() {
        // Each worker shares the scheduler's current executor instead of creating its own.
        return new SingleWorker(this.executor.get());
    }

    @Override
    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        ScheduledDirectTask sr = new ScheduledDirectTask(RxPlugins.onSchedule(run));
        try {
            Future<?> f = delay <= 0 ? this.executor.get().submit(sr) : this.executor.get().schedule(sr, delay, unit);
            sr.setFuture(f);
            return sr;
        } catch (RejectedExecutionException ex) {
            RxPlugins.onError(ex);
            return EmptyDisposable.INSTANCE;
        }
    }

    static final class SingleWorker extends Scheduler.Worker {
        volatile boolean disposed;
        final ScheduledExecutorService executor;
        final CompositeDisposable tasks;

        SingleWorker(ScheduledExecutorService executor) {
            this.executor = executor;
            this.tasks = new CompositeDisposable();
        }

        @Override
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            // A disposed worker schedules nothing and returns an empty disposable.
            if (this.disposed) {
                return EmptyDisposable.INSTANCE;
            }
            Runnable decoratedRun = RxPlugins.onSchedule(run);
            // The runner is registered in tasks before submission, so dispose can cancel it while
            // it is still pending.
            ScheduledRunnable runner = new ScheduledRunnable(decoratedRun, this.tasks);
            this.tasks.add(runner);
            try {
                Future<?> f = delay <= 0 ? this.executor.submit((Callable) runner) : this.executor.schedule((Callable) runner, delay, unit);
                runner.setFuture(f);
                return runner;
            } catch (RejectedExecutionException ex) {
                // A rejected submission disposes the whole worker, cancelling its other tracked
                // tasks.
                dispose();
                RxPlugins.onError(ex);
                return EmptyDisposable.INSTANCE;
            }
        }

        @Override
        public void dispose() {
            if (!this.disposed) {
                this.disposed = true;
                this.tasks.dispose();
            }
        }
    }
}
