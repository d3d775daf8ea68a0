/*
 * Wires the promo layout to PromoActivity. The constructor looks up the video view and five
 * buttons by id and stores the video view in the activity. It gives each button a debouncing click
 * listener that calls the matching handler. The buttons are kept in fields only so that unbind()
 * can remove their listeners. unbind() clears the activity's reference and every stored view; a
 * second call throws IllegalStateException.
 */
package com.pribelio.app.ui.promo;

import android.view.View;
import android.widget.VideoView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PromoActivity_ViewBinding implements Unbinder {
    private PromoActivity target;
    private View backButton;
    private View termsButton;
    private View monthButton;
    private View yearButton;
    private View lifetimeButton;

    public PromoActivity_ViewBinding(PromoActivity target, View source) {
        this.target = target;
        // findRequiredViewAsType throws if the id is missing from the layout or the view is not a
        // VideoView; the quoted text names the field in that error.
        target.videoView = Utils.findRequiredViewAsType(source, R.id.promo_video_view, "field 'videoView'", VideoView.class);
        View view = Utils.findRequiredView(source, R.id.top_bar_back_button, "method 'onBackButtonClicked'");
        this.backButton = view;
        // DebouncingOnClickListener ignores a click that arrives before the previous one has been
        // handled, so a quick double tap does not call the handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBackButtonClicked();
            }
        });
        // The terms handler is bound to the top bar's done button id.
        view = Utils.findRequiredView(source, R.id.top_bar_done_button, "method 'onTermsButtonClicked'");
        this.termsButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onTermsButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.promo_month_button, "method 'onMonthButtonClicked'");
        this.monthButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onMonthButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.promo_year_button, "method 'onYearButtonClicked'");
        this.yearButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onYearButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.promo_lifetime_button, "method 'onLifetimeButtonClicked'");
        this.lifetimeButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onLifetimeButtonClicked();
            }
        });
    }

    @Override
    public void unbind() {
        PromoActivity target = this.target;
        // Clearing target first marks the binding as released, so a repeat call finds null and
        // reaches the throw.
        if (target != null) {
            this.target = null;
            target.videoView = null;
            this.backButton.setOnClickListener(null);
            this.backButton = null;
            this.termsButton.setOnClickListener(null);
            this.termsButton = null;
            this.monthButton.setOnClickListener(null);
            this.monthButton = null;
            this.yearButton.setOnClickListener(null);
            this.yearButton = null;
            this.lifetimeButton.setOnClickListener(null);
            this.lifetimeButton = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
