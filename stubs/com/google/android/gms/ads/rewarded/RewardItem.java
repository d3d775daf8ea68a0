// Stand-in for the Mobile Ads SDK's com.google.android.gms.ads.rewarded.RewardItem (play-services-ads-lite
// 19.x): the reward a rewarded ad grants. No ad SDK is linked into this build, so no reward is ever granted.
package com.google.android.gms.ads.rewarded;

/**
 * The reward the user earned by watching a rewarded ad, as set up for the ad unit.
 */
public interface RewardItem {

    /**
     * The reward's type, for example "coins".
     */
    String getType();

    /**
     * How many of the type were earned.
     */
    int getAmount();
}
