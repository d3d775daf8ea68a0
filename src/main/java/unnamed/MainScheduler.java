package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.TimeUnit;

/**
 * The scheduler of the main (UI) thread: tasks are posted to a Handler on the main Looper, so
 * they run after the current main-thread work, even when scheduled from the main thread.
 */
public final class MainScheduler extends Scheduler {

    private final Handler handler;

    private MainScheduler(Handler handler) {
        this.handler = handler;
    }

    /**
     * The main-thread scheduler.
     */
    public static Scheduler mainThread() {
        return SchedulerPlugins.hookScheduler(Holder.MAIN_THREAD);
    }

    @Override
    public Worker createWorker() {
        return new HandlerWorker(handler);
    }

    private static final class Holder {
        static final Scheduler MAIN_THREAD = SchedulerPlugins.initScheduler(
                () -> new MainScheduler(new Handler(Looper.getMainLooper())));
    }

    /**
     * Posts its tasks as messages tagged with itself, so disposing removes all of its tasks still
     * queued.
     */
    static final class HandlerWorker extends Worker {
        private final Handler handler;
        private volatile boolean disposed;

        HandlerWorker(Handler handler) {
            this.handler = handler;
        }

        @Override
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            ObjectHelper.requireNonNull(run, "run is null");
            ObjectHelper.requireNonNull(unit, "unit is null");
            if (disposed) {
                return EmptyDisposable.INSTANCE;
            }
            HandlerTask task = new HandlerTask(handler, RxPlugins.onSchedule(run));
            Message message = Message.obtain(handler, task);
            message.obj = this;
            handler.sendMessageDelayed(message, Math.max(0L, unit.toMillis(delay)));
            // A dispose that raced with the post removes the message again.
            if (disposed) {
                handler.removeCallbacks(task);
                return EmptyDisposable.INSTANCE;
            }
            return task;
        }

        @Override
        public void dispose() {
            disposed = true;
            handler.removeCallbacksAndMessages(this);
        }
    }

    /**
     * One posted task. An exception from it goes to {@link RxPlugins#onError}.
     */
    static final class HandlerTask implements Runnable, Disposable {
        private final Handler handler;
        private final Runnable delegate;
        private volatile boolean disposed;

        HandlerTask(Handler handler, Runnable delegate) {
            this.handler = handler;
            this.delegate = delegate;
        }

        @Override
        public void run() {
            if (disposed) {
                return;
            }
            try {
                delegate.run();
            } catch (Throwable t) {
                RxPlugins.onError(t);
            }
        }

        @Override
        public void dispose() {
            disposed = true;
            handler.removeCallbacks(this);
        }
    }
}
