/*
 * Ad listener for the save screen that keeps the export going around the ad. When the ad closes it
 * sets the controller's GIF-only flag again if it was already set, then retries the activity's
 * exporter. When loading fails it waits 10 seconds, retries, and calls onAdFinished if the retry
 * throws.
 */
package com.pribelio.app.ui.save;

import android.os.Handler;

import com.google.android.gms.ads.AdListener;

class SaveVideoAdListener extends AdListener {
    /**
     * The listener reads this activity's presenter and exporter fields directly, so they must be
     * set before the ad calls back.
     */
    final SaveVideoActivity activity;

    SaveVideoAdListener(SaveVideoActivity activity) {
        super();
        this.activity = activity;
    }


    @Override
    public void onAdClosed() {
        super.onAdClosed();
        if(activity.presenter != null && activity.presenter.isGifOnly()){
            activity.presenter.setGifOnly(true);
        }
        activity.exporter.retry();
    }

    @Override
    public void onAdFailedToLoad(int i) {
        super.onAdFailedToLoad(i);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.exporter.retry();
                } catch (Exception e) {
                    activity.onAdFinished();
                }
            }
        }, 10000);
    }

}
