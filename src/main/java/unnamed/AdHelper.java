package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The banner ad of a screen, shown in the screen's ad container.
 * <p>
 * No ad service is linked into this build (the Mobile Ads SDK is replaced by stand-ins), so a
 * banner request always ends without an ad, reported as {@link #ERROR_CODE_NO_FILL}; the container
 * is then collapsed, as it is whenever no banner could be loaded. A resumed screen asks again,
 * a paused one drops its pending request.
 */
public class AdHelper {
    /**
     * The Mobile Ads SDK's AdRequest.ERROR_CODE_NO_FILL: the request was fine but no ad came back.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * The helper bound to each ad container, for the static onResume/onPause.
     */
    private static final Map<ViewGroup, AdHelper> BOUND = new WeakHashMap<>();

    protected final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loadRequest = new Runnable() {
        @Override
        public void run() {
            loadBanner();
        }
    };
    private ViewGroup container;

    public AdHelper(Context context) {
        this.context = context;
    }

    /**
     * Whether this helper shows banners at all.
     */
    protected boolean isAdEnabled() {
        return true;
    }

    /**
     * Binds the helper to the screen's ad container, replacing an earlier binding, and requests a
     * banner for it. A null container binds nothing; with ads off the container is collapsed.
     */
    public void bind(ViewGroup container) {
        release();
        if (container == null) {
            return;
        }
        this.container = container;
        BOUND.put(container, this);
        if (!isAdEnabled()) {
            container.setVisibility(View.GONE);
            return;
        }
        handler.post(loadRequest);
    }

    /**
     * Drops the pending request and empties and unbinds the container.
     */
    public void release() {
        handler.removeCallbacks(loadRequest);
        if (container != null) {
            BOUND.remove(container);
            container.removeAllViews();
            container = null;
        }
    }

    /**
     * The request of a bound banner. There is no ad service to ask, so it ends in no fill.
     */
    private void loadBanner() {
        if (container == null) {
            return;
        }
        Logger.debug("Banner request: no ad service available");
        onAdFailedToLoad(ERROR_CODE_NO_FILL);
    }

    /**
     * A failed banner leaves no empty space: the container is collapsed.
     */
    protected void onAdFailedToLoad(int errorCode) {
        Logger.debug("Banner failed to load: %d", errorCode);
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Asks again for a banner when the container holds none.
     */
    void resume() {
        if (container != null && isAdEnabled() && container.getChildCount() == 0) {
            handler.removeCallbacks(loadRequest);
            handler.post(loadRequest);
        }
    }

    void pause() {
        handler.removeCallbacks(loadRequest);
    }

    /**
     * To be called from the screen's onResume: resumes the banner bound to the ad layout. A
     * layout with no bound banner is left as it is.
     */
    public static void onResume(ViewGroup adLayout) {
        AdHelper helper = adLayout != null ? BOUND.get(adLayout) : null;
        if (helper != null) {
            helper.resume();
        }
    }

    /**
     * To be called from the screen's onPause: the banner bound to the ad layout stops asking for
     * ads until the screen is resumed.
     */
    public static void onPause(ViewGroup adLayout) {
        AdHelper helper = adLayout != null ? BOUND.get(adLayout) : null;
        if (helper != null) {
            helper.pause();
        }
    }
}
