package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the player's background tasks one at a time on its own thread, in the order they were
 * given, so a later seek never overtakes an earlier one.
 */
public class TaskExecutor implements Executor {
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("player-task", Thread.NORM_PRIORITY, false));

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
