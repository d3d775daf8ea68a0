package unnamed;

/**
 * Holds the Disposable that currently stands for one subscription as the subscription passes
 * from one stage to the next, for example from a scheduled task to the source it subscribes to.
 * Disposing it disposes the one held, and any one set afterwards at once.
 */
public final class CallbackRegistry implements Disposable {

    private Disposable current;
    private boolean disposed;

    /**
     * Makes d the held Disposable. The previous one is not disposed: it has handed the
     * subscription on. If this registry is already disposed, d is disposed and false is returned.
     */
    public boolean replace(Disposable d) {
        synchronized (this) {
            if (!disposed) {
                current = d;
                return true;
            }
        }
        if (d != null) {
            d.dispose();
        }
        return false;
    }

    @Override
    public void dispose() {
        Disposable d;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            d = current;
            current = null;
        }
        if (d != null) {
            d.dispose();
        }
    }

    public synchronized boolean isDisposed() {
        return disposed;
    }
}
