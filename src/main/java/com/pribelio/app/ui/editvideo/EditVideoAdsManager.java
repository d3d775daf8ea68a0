package com.pribelio.app.ui.editvideo;

import com.google.android.gms.ads.AdListener;

/**
 * The interstitial ads of the editor, one before each toolbar tool. No ad SDK is linked into this
 * build, so no ad ever loads: showAd reports "no fill" to the listener at once and the tool opens
 * without an ad.
 */
class EditVideoAdsManager {
  /** The Mobile Ads SDK's AdRequest.ERROR_CODE_NO_FILL. */
  private static final int ERROR_CODE_NO_FILL = 3;

  private final AdListener listener;

  EditVideoAdsManager(AdListener listener) {
    this.listener = listener;
  }

  /**
   * Shows the interstitial if one has loaded; none ever has, so the listener hears of the failed
   * load instead.
   */
  void showAd() {
    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
  }
}
