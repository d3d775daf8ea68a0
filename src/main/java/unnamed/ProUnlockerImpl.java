/*
 * Wraps a BillingManager so that each lifetime purchase attempt reports back to the caller who
 * started it. The constructor routes every billing result into onPurchaseResult. unlock stores the
 * caller's callback and starts the purchase. A completed purchase marks Pro in the shared
 * AppContext, writes the watermark preference and tells the listener, all before the callback
 * runs. After release, unlock returns without answering its callback.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.pribelio.app.AppContext;
import com.pribelio.app.VideoshopApp;

/**
 * Unlocks Pro with the lifetime purchase. A completed purchase records Pro in the settings and
 * removes the watermark from the next export; a failed or cancelled one changes nothing.
 */
public class ProUnlockerImpl implements ProUnlocker {
    private final Context context;
    private final AppContext appContext;
    private final ProductCatalog products = new ProductCatalog();
    private BillingManager billingManager;
    private Listener listener;
    private Callback pendingCallback;

    public ProUnlockerImpl(Context context) {
        this.context = context.getApplicationContext();
        this.appContext = VideoshopApp.from(context).getAppContext();
        this.billingManager = new BillingManager(new BillingManager.Listener() {
            @Override
            public void onPurchaseFinished(String sku, boolean purchased) {
                onPurchaseResult(purchased);
            }
        });
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only the latest attempt's callback is answered.
     */
    @Override
    public void unlock(Activity activity, Callback callback) {
        if (billingManager == null) {
            return;
        }
        // A newer call replaces the stored callback, so an earlier attempt's caller is never
        // answered.
        pendingCallback = callback;
        billingManager.purchaseLifetime(activity, products);
    }

    @Override
    public void release() {
        if (billingManager != null) {
            billingManager.release();
            billingManager = null;
        }
        pendingCallback = null;
    }

    private void onPurchaseResult(boolean purchased) {
        Logger.event("Pro unlock purchase: %s", purchased ? "completed" : "failed");
        if (purchased) {
            appContext.setProUnlocked(true);
            WatermarkPrefs.setRemoved(context);
            if (listener != null) {
                listener.onProUnlocked();
            }
        }
        // The callback is cleared before it runs, so a second result for the same attempt finds
        // none to call.
        Callback callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) {
            callback.onResult(purchased);
        }
    }
}
