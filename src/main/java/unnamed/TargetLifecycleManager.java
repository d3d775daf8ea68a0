/*
 * Fans Glide lifecycle callbacks out to a set of ImageTarget objects held through a WeakHashMap.
 * Targets no longer referenced elsewhere drop out without a call to remove.
 */
package unnamed;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.util.Util;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class TargetLifecycleManager implements LifecycleListener {
    private final Set<ImageTarget<?>> targets = Collections.newSetFromMap(new WeakHashMap<ImageTarget<?>, Boolean>());

    @Override
    public void onStart() {
        // Iterates a snapshot copy, so a target may add or remove targets during its callback.
        for (ImageTarget<?> target : Util.getSnapshot(targets)) {
            target.onStart();
        }
    }

    @Override
    public void onStop() {
        for (ImageTarget<?> target : Util.getSnapshot(targets)) {
            target.onStop();
        }
    }

    @Override
    public void onDestroy() {
        for (ImageTarget<?> target : Util.getSnapshot(targets)) {
            target.onDestroy();
        }
    }

    public void add(ImageTarget<?> target) {
        targets.add(target);
    }

    public void clear() {
        targets.clear();
    }

    public void remove(ImageTarget<?> target) {
        targets.remove(target);
    }

    /**
     * Returns a copy; changing it leaves the tracked set unchanged.
     */
    public List<ImageTarget<?>> getTargets() {
        return Util.getSnapshot(targets);
    }
}
