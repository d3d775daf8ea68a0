/*
 * Shows the Pro upgrade screen: a promo video and buttons that start monthly, yearly or lifetime
 * purchases. onCreate() binds the views and builds a ProductCatalog and a BillingManager, whose
 * listener passes each finished purchase to onPurchaseResult(). That method records Pro on success
 * and then goes through onPurchaseComplete(), which closes the screen. The video starts in
 * onResume() when visible and pauses in onPause(). onDestroy() releases and nulls the billing
 * manager, which is why every purchase handler checks it for null.
 */
package com.pribelio.app.ui.promo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.ui.activity.BaseActivity;
import com.pribelio.app.ui.dialog.DialogHelper;

import unnamed.BillingManager;
import unnamed.Navigator;
import unnamed.ProductCatalog;
import unnamed.SessionManager;

public class PromoActivity extends BaseActivity {
    @BindView(R.id.promo_video_view)
    VideoView videoView;
    private BillingManager billingManager;
    private ProductCatalog products;

    public static Intent createIntent(Context context) {
        return new Intent(context, PromoActivity.class);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation is reported as not handled here; leaving the screen goes through
        // onBackButtonClicked().
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);
        ButterKnife.bind(this);

        products = new ProductCatalog();
        billingManager = new BillingManager(new BillingManager.Listener() {
            @Override
            public void onPurchaseFinished(String sku, boolean purchased) {
                onPurchaseResult(purchased);
            }
        });
        setupViews();
    }

    /**
     * A completed purchase records Pro and leaves the screen; a failed or cancelled one changes
     * nothing and says so.
     */
    private void onPurchaseResult(boolean purchased) {
        if (purchased) {
            VideoshopApp.from(this).getAppContext().setProUnlocked(true);
        } else if (!isFinishing()) {
            DialogHelper.showMessage(this, R.string.billing_msg_failed, null);
        }
        onPurchaseComplete(purchased);
    }

    private void setupViews() {
    }

    /**
     * Leaves the screen only when available is true and the activity isn't already finishing. On
     * false it stays open, so another plan can be tried.
     */
    public void onPurchaseComplete(boolean available) {
        if (!isFinishing() && available) {
            onBackButtonClicked();
        }
    }

    @OnClick
    void onBackButtonClicked() {
        onBackPressed();
    }

    @OnClick
    void onTermsButtonClicked() {
        Navigator.openTermsOfUse(this, getString(R.string.promo_terms_file), getString(R.string.promo_terms));
    }

    @OnClick
    void onMonthButtonClicked() {
        if (this.billingManager != null) {
            this.billingManager.purchaseMonthly(this, this.products);
        }
    }

    @OnClick
    void onYearButtonClicked() {
        if (this.billingManager != null) {
            this.billingManager.purchaseYearly(this, this.products);
        }
    }

    @OnClick
    void onLifetimeButtonClicked() {
        if (this.billingManager != null) {
            this.billingManager.purchaseLifetime(this, this.products);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 0 is View.VISIBLE, so playback only starts while the video view is shown.
        if (this.videoView.getVisibility() == 0) {
            this.videoView.start();
        }
        SessionManager.getInstance().trackScreen(this, "Promo");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.videoView.isPlaying()) {
            this.videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling after release makes the purchase buttons, which check for null, do nothing once
        // the activity is destroyed.
        if (this.billingManager != null) {
            this.billingManager.release();
            this.billingManager = null;
        }
        if (this.videoView.getVisibility() == 0) {
            this.videoView.stopPlayback();
        }
    }
}
