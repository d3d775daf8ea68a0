/*
 * Google Mobile Ads listener for the ads made by getAdsManager: a closed ad notifies the
 * activity's presenter, and a failed load schedules reloadAd 10 seconds later.
 */
package com.pribelio.app.ui.editvideo;

import android.os.Handler;

import com.google.android.gms.ads.AdListener;

class EditVideoAdListener extends AdListener {
  final EditVideoActivity activity;

  EditVideoAdListener(EditVideoActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onAdClosed() {
    super.onAdClosed();
    // The close is ignored when the presenter field is null.
    if (activity.editPresenter != null) {
      activity.editPresenter.onAdsClosed();
    }
    EditVideoActivity closedActivity = activity;
  }

  @Override
  public void onAdFailedToLoad(int errorCode) {
    super.onAdFailedToLoad(errorCode);
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          EditVideoActivity failedActivity = activity;
          activity.reloadAd();
        } catch (Exception ex) {
        }
      }
    }, 10000);
  }
}
