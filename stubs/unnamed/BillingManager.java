// Stand-in for the app's store billing client (a wrapper of Google Play Billing, which is not linked into
// this build). There is no store to buy from, so every purchase ends unpaid: it is reported as failed and
// nothing is unlocked.
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Buys the Pro products of a {@link ProductCatalog}. Each purchase reports its outcome to the
 * listener on the main thread.
 */
public class BillingManager {

    /**
     * The outcome of a purchase of the product with the given id.
     */
    public interface Listener {
        void onPurchaseFinished(String sku, boolean purchased);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private boolean released;

    public BillingManager(Listener listener) {
        this.listener = listener;
    }

    public void purchaseMonthly(Activity activity, ProductCatalog products) {
        purchase(activity, products.getMonthlySku());
    }

    public void purchaseYearly(Activity activity, ProductCatalog products) {
        purchase(activity, products.getYearlySku());
    }

    public void purchaseLifetime(Activity activity, ProductCatalog products) {
        purchase(activity, products.getLifetimeSku());
    }

    /**
     * Disconnects; results still pending are dropped and later purchases do nothing.
     */
    public void release() {
        released = true;
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * No store is connected, so the purchase flow cannot start and ends unpaid.
     */
    private void purchase(Activity activity, final String sku) {
        if (released) {
            return;
        }
        Logger.event("Purchase of %s: no store connection", sku);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchaseFinished(sku, false);
                }
            }
        });
    }
}
