package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screen presenters. It holds the attached view and the subscriptions started on its
 * behalf; detaching the view disposes every subscription that is still registered.
 *
 * @param <V> the view (activity or fragment) the presenter drives
 */
public abstract class BasePresenter<V> {

    private V view;
    private final List<Disposable> disposables = new ArrayList<>();

    public void attachView(V view) {
        this.view = view;
    }

    /**
     * Drops the view and disposes the registered subscriptions, so no callback reaches a view
     * that is gone.
     */
    public void detachView() {
        synchronized (disposables) {
            this.view = null;
        }
        clearDisposables();
    }

    /**
     * The attached view, or null after detachView.
     */
    public V getView() {
        return view;
    }

    public boolean isAttached() {
        return view != null;
    }

    /**
     * Keeps the subscription until the view detaches. A subscription given after detaching is
     * disposed at once.
     */
    protected void addDisposable(Disposable disposable) {
        if (disposable == null) {
            return;
        }
        synchronized (disposables) {
            if (view != null) {
                disposables.add(disposable);
                return;
            }
        }
        disposable.dispose();
    }

    private void clearDisposables() {
        List<Disposable> pending;
        synchronized (disposables) {
            pending = new ArrayList<>(disposables);
            disposables.clear();
        }
        for (Disposable disposable : pending) {
            disposable.dispose();
        }
    }
}
