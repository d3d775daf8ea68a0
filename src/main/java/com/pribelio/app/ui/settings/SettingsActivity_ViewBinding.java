/*
 * Connects the settings layout to SettingsActivity. The constructor looks up each required view by
 * id, stores it in the activity's package-visible fields, and attaches debounced click listeners
 * that call the activity's handler methods. The clickable views are also kept in this object's own
 * fields so that unbind can later detach their listeners. unbind clears every activity field and
 * listener and may run only once per binding, because a second call finds target null and throws.
 */
package com.pribelio.app.ui.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SettingsActivity_ViewBinding implements Unbinder {
    /**
     * The activity being bound. unbind sets it to null, which is how a repeated unbind is
     * detected.
     */
    private SettingsActivity target;

    /**
     * References to the clickable views, held only so that unbind can remove their listeners.
     */
    private View unlockProView;
    private View removeWatermarkView;
    private View cancelButton;
    private View doneButton;
    private View termsOfUseView;
    private View reportBugView;
    private View checkForUpdateView;

    /**
     * source is the root view searched for each id. If a required id is missing, Utils throws an
     * exception naming the field or method given in the description string.
     */
    public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
        this.target = target;

        target.mRootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'mRootView'", ViewGroup.class);
        target.adLayout = Utils.findRequiredViewAsType(source, R.id.settings_ad_container, "field 'adLayout'", ViewGroup.class);

        target.sectionGoProView = Utils.findRequiredView(source, R.id.settings_go_pro_section_view, "field 'sectionGoProView'");
        target.sectionWatermarkView = Utils.findRequiredView(source, R.id.settings_watermark_section_view, "field 'sectionWatermarkView'");
        target.fieldUnlockProView = Utils.findRequiredView(source, R.id.settings_unlock_pro_field_layout, "field 'fieldUnlockProView' and method 'onClickUnlockPro'");
        // The unlock-pro field is both an activity field and a click target, so the same view is
        // stored in both places.
        unlockProView = target.fieldUnlockProView;
        // DebouncingOnClickListener suppresses repeated clicks delivered back to back, so a burst
        // of taps reaches the handler once.
        unlockProView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickUnlockPro();
            }
        });
        target.fieldWatermarkView = Utils.findRequiredView(source, R.id.settings_remove_watermark_field_layout, "field 'fieldWatermarkView' and method 'onClickRemoveWatermark'");
        removeWatermarkView = target.fieldWatermarkView;
        // The remove-watermark field starts hidden, until setWatermarkSectionVisible shows it with
        // its section.
        removeWatermarkView.setVisibility(View.GONE);
        removeWatermarkView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickRemoveWatermark();
            }
        });
        target.removeWatermarkTextView = Utils.findRequiredViewAsType(source, R.id.settings_remove_watermark_field_text_view, "field 'removeWatermarkTextView'", TextView.class);

        target.appVersionTextView = Utils.findRequiredViewAsType(source, R.id.settings_version_text_view, "field 'appVersionTextView'", TextView.class);

        target.mTvDuration = Utils.findRequiredViewAsType(source, R.id.tvSettingsDuration, "field 'mTvDuration'", TextView.class);
        target.mButtonLandscape = Utils.findRequiredViewAsType(source, R.id.rbSettingsOrientaionLandscape, "field 'mButtonLandscape'", SettingsCheckBox.class);
        target.mButtonPortrait = Utils.findRequiredViewAsType(source, R.id.rbSettingsOrientaionPortrait, "field 'mButtonPortrait'", SettingsCheckBox.class);
        target.mButtonSquare = Utils.findRequiredViewAsType(source, R.id.rbSettingsOrientaionSquare, "field 'mButtonSquare'", SettingsCheckBox.class);
        target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.sbSettingsDuration, "field 'mSeekBar'", SeekBar.class);
        target.saveToGallerySwitch = Utils.findRequiredViewAsType(source, R.id.settings_auto_save_to_gallery_switch, "field 'saveToGallerySwitch'", CompoundButton.class);
        target.toolbarRecyclerView = Utils.findRequiredViewAsType(source, R.id.settings_toolbar_recycler_view, "field 'toolbarRecyclerView'", RecyclerView.class);

        // The top-bar Cancel and Done buttons are found in this layout but are not stored in
        // activity fields; only their listeners reach the activity.
        cancelButton = Utils.findRequiredView(source, R.id.top_bar_cancel_button, "method 'onClickCancel'");
        cancelButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickCancel();
            }
        });

        // Done leads to saveAndExit through onClickDone.
        doneButton = Utils.findRequiredView(source, R.id.top_bar_done_button, "method 'onClickDone'");
        doneButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickDone();
            }
        });

        termsOfUseView = Utils.findRequiredView(source, R.id.settings_terms_of_use_field_layout, "method 'onClickTermsOfUse'");
        termsOfUseView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickTermsOfUse();
            }
        });

        reportBugView = Utils.findRequiredView(source, R.id.settings_report_bug_field_layout, "method 'onReportBugClicked'");
        reportBugView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onReportBugClicked();
            }
        });

        // The check-for-update text view is wired to onCheckForUpdateClicked, which calls
        // Navigator.rateApp.
        checkForUpdateView = Utils.findRequiredView(source, R.id.settings_check_for_update_text_view, "method 'onCheckForUpdateClicked'");
        checkForUpdateView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCheckForUpdateClicked();
            }
        });
    }

    @Override
    public void unbind() {
        // target is read into a local before this.target is cleared, so the activity's fields
        // below can still be nulled.
        SettingsActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.mRootView = null;
        target.adLayout = null;

        target.sectionGoProView = null;
        target.sectionWatermarkView = null;
        target.fieldUnlockProView = null;
        target.fieldWatermarkView = null;
        target.removeWatermarkTextView = null;

        target.appVersionTextView = null;

        target.mTvDuration = null;
        target.mButtonLandscape = null;
        target.mButtonPortrait = null;
        target.mButtonSquare = null;
        target.mSeekBar = null;
        target.saveToGallerySwitch = null;
        target.toolbarRecyclerView = null;

        // Removing the listeners drops the anonymous classes that captured the activity as target.
        unlockProView.setOnClickListener(null);
        unlockProView = null;
        removeWatermarkView.setOnClickListener(null);
        removeWatermarkView = null;
        cancelButton.setOnClickListener(null);
        cancelButton = null;
        doneButton.setOnClickListener(null);
        doneButton = null;
        termsOfUseView.setOnClickListener(null);
        termsOfUseView = null;
        reportBugView.setOnClickListener(null);
        reportBugView = null;
        checkForUpdateView.setOnClickListener(null);
        checkForUpdateView = null;
    }
}
