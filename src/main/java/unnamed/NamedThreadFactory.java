package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes daemon threads named prefix-1, prefix-2 and so on, with the given priority.
 */
public final class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    private final int priority;
    private final boolean nonBlocking;
    private final AtomicLong counter = new AtomicLong();

    /**
     * @param nonBlocking whether the threads are meant only for work that never blocks; such
     *                    threads are {@link NonBlockingThread}s, so code can tell where it runs
     */
    public NamedThreadFactory(String prefix, int priority, boolean nonBlocking) {
        this.prefix = prefix;
        this.priority = priority;
        this.nonBlocking = nonBlocking;
    }

    @Override
    public Thread newThread(Runnable r) {
        String name = prefix + "-" + counter.incrementAndGet();
        Thread t = nonBlocking ? new NonBlockingThread(r, name) : new Thread(r, name);
        t.setPriority(priority);
        t.setDaemon(true);
        return t;
    }

    @Override
    public String toString() {
        return "NamedThreadFactory[" + prefix + "]";
    }

    /**
     * A thread on which work must not block.
     */
    static final class NonBlockingThread extends Thread {
        NonBlockingThread(Runnable run, String name) {
            super(run, name);
        }
    }
}
