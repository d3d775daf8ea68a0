package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs {@link Task}s one after another on a background thread, in the order given, and hands
 * their results back on the main thread.
 */
public final class TaskRunner {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(
            new NamedThreadFactory("TaskRunner", Thread.NORM_PRIORITY, false));

    private TaskRunner() {
    }

    /**
     * Queues the task. onPreExecute runs on the main thread first: at once when called there,
     * otherwise posted to it.
     */
    public static <T> void execute(final Task<T> task) {
        ObjectHelper.requireNonNull(task, "task is null");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start(task);
        } else {
            mainHandler().post(() -> start(task));
        }
    }

    private static <T> void start(final Task<T> task) {
        task.onPreExecute();
        EXECUTOR.execute(() -> {
            final T result;
            try {
                result = task.doInBackground();
            } catch (final Exception e) {
                mainHandler().post(() -> task.onError(e));
                return;
            }
            mainHandler().post(() -> task.onPostExecute(result));
        });
    }

    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
