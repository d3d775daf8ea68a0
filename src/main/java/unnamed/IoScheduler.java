package unnamed;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The scheduler for blocking work: database, files and media decoding. Its threads come from a
 * shared pool that grows to a fixed size and lets idle threads end after a minute.
 */
public final class IoScheduler extends Scheduler {

    private static final long KEEP_ALIVE_SECONDS = 60L;

    private final ScheduledThreadPoolExecutor executor;

    private IoScheduler() {
        int threads = Math.max(4, Runtime.getRuntime().availableProcessors() * 2);
        executor = new ScheduledThreadPoolExecutor(threads,
                new NamedThreadFactory("IoScheduler", Thread.NORM_PRIORITY, false));
        executor.setRemoveOnCancelPolicy(true);
        executor.setKeepAliveTime(KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * The shared io scheduler.
     */
    public static Scheduler io() {
        return Holder.INSTANCE;
    }

    /**
     * A worker whose tasks run on the pool; disposing it cancels those not yet run.
     */
    @Override
    public Worker createWorker() {
        return new SingleScheduler.SingleWorker(executor);
    }

    private static final class Holder {
        static final IoScheduler INSTANCE = new IoScheduler();
    }
}
