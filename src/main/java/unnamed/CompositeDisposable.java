package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A set of Disposables released together. Once disposed, it disposes anything added later at once.
 */
public final class CompositeDisposable implements Disposable {

    private Set<Disposable> resources;
    private volatile boolean disposed;

    /**
     * Adds d to the set. If this set is already disposed, d is disposed instead and false is
     * returned.
     */
    public boolean add(Disposable d) {
        ObjectHelper.requireNonNull(d, "d is null");
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    if (resources == null) {
                        resources = new HashSet<>();
                    }
                    resources.add(d);
                    return true;
                }
            }
        }
        d.dispose();
        return false;
    }

    /**
     * Removes d from the set without disposing it, for example a task that has finished. Returns
     * whether it was there.
     */
    public boolean delete(Disposable d) {
        ObjectHelper.requireNonNull(d, "d is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed || resources == null) {
                return false;
            }
            return resources.remove(d);
        }
    }

    /**
     * Disposes everything in the set, and anything added from now on.
     */
    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        Set<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            set = resources;
            resources = null;
        }
        disposeAll(set);
    }

    /**
     * Disposes each one even if another throws; the first failure is then rethrown with the others
     * added to it as suppressed.
     */
    private static void disposeAll(Set<Disposable> set) {
        if (set == null) {
            return;
        }
        List<Throwable> errors = null;
        for (Disposable d : set) {
            try {
                d.dispose();
            } catch (Throwable ex) {
                if (errors == null) {
                    errors = new ArrayList<>();
                }
                errors.add(ex);
            }
        }
        if (errors != null) {
            Throwable first = errors.get(0);
            for (int i = 1; i < errors.size(); i++) {
                first.addSuppressed(errors.get(i));
            }
            throw RxErrors.propagate(first);
        }
    }
}
