// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.rewarded.RewardedAdCallback
// (play-services-ads-lite 19.x): the events of a rewarded ad that is being shown. No ad SDK is linked into
// this build, so no rewarded ad is ever shown.
package com.google.android.gms.ads.rewarded;

/**
 * Events of a rewarded ad while it is shown. Only onUserEarnedReward must be implemented; the
 * other callbacks do nothing by default.
 */
public abstract class RewardedAdCallback {

    /**
     * The user closed the ad.
     */
    public void onRewardedAdClosed() {
    }

    /**
     * The user watched enough of the ad to earn its reward.
     */
    public abstract void onUserEarnedReward(RewardItem reward);
}
