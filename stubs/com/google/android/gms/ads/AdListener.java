// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.AdListener (play-services-ads-lite 19.x,
// where a failed load reports an int error code). No ad SDK is linked into this build, so no ad ever
// loads; the app's listeners extend this class for the callbacks they handle.
package com.google.android.gms.ads;

/**
 * Receives the events of a banner or interstitial ad. Every callback does nothing by default;
 * subclasses override the ones they need.
 */
public abstract class AdListener {

    /**
     * The user closed the ad and is back in the app.
     */
    public void onAdClosed() {
    }

    /**
     * The ad request failed; errorCode is one of the SDK's AdRequest.ERROR_CODE_* values
     * (0 internal error, 1 invalid request, 2 network error, 3 no fill).
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
