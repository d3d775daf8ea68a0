// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
// (play-services-ads-lite 19.x, where a failed load reports an int error code). No ad SDK is linked into
// this build, so no rewarded ad ever loads.
package com.google.android.gms.ads.rewarded;

/**
 * The outcome of loading a rewarded ad. Both callbacks do nothing by default.
 */
public abstract class RewardedAdLoadCallback {

    /**
     * The ad loaded and can be shown.
     */
    public void onRewardedAdLoaded() {
    }

    /**
     * The ad failed to load; errorCode is one of the SDK's AdRequest.ERROR_CODE_* values
     * (0 internal error, 1 invalid request, 2 network error, 3 no fill).
     */
    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
