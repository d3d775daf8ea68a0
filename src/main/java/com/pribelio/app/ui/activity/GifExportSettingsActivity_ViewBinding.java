/*
 * Connects GifExportSettingsActivity's annotated fields and click handlers to the inflated layout:
 * the constructor looks up each view by ID and writes it into the activity's fields, and unbind
 * clears them again. Every lookup is required, so a missing or wrongly typed view fails binding
 * with an exception that names the field.
 */
package com.pribelio.app.ui.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.common.widget.trimtimeline.TrimVideoTimelineView;
import com.pribelio.app.ui.widget.GifPreviewPlayer;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class GifExportSettingsActivity_ViewBinding implements Unbinder {
    private GifExportSettingsActivity target;

    public GifExportSettingsActivity_ViewBinding(GifExportSettingsActivity target, View source) {
        this.target = target;

        // The description string only appears in the error message when the view is missing or of
        // another type.
        target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", ViewGroup.class);
        target.adViewGroup = Utils.findRequiredViewAsType(source, R.id.speed_video_timeline_placeholder, "field 'adViewGroup'", ViewGroup.class);
        target.adjustSpeedSeekBar = Utils.findRequiredViewAsType(source, R.id.sbAdjustSpeed, "field 'adjustSpeedSeekBar'", SeekBar.class);
        target.speedTextView = Utils.findRequiredViewAsType(source, R.id.gif_export_speed_text_view, "field 'speedTextView'", TextView.class);
        target.trimView = Utils.findRequiredViewAsType(source, R.id.speed_video_timeline_view, "field 'trimView'", TrimVideoTimelineView.class);
        target.trimCaptionLeftTextView = Utils.findRequiredViewAsType(source, R.id.trim_caption_left, "field 'trimCaptionLeftTextView'", TextView.class);
        target.trimCaptionCenterTextView = Utils.findRequiredViewAsType(source, R.id.trim_caption_center, "field 'trimCaptionCenterTextView'", TextView.class);
        target.trimCaptionRightTextView = Utils.findRequiredViewAsType(source, R.id.trim_caption_right, "field 'trimCaptionRightTextView'", TextView.class);
        target.boomerangSwitchButton = Utils.findRequiredViewAsType(source, R.id.boomerang_switch, "field 'boomerangSwitchButton'", TextView.class);
        target.gifPreviewPlayer = Utils.findRequiredViewAsType(source, R.id.fl_gif_player, "field 'gifPreviewPlayer'", GifPreviewPlayer.class);

        // The cancel and done buttons are not fields of the activity, so the binding keeps them
        // itself to remove their listeners in unbind.
        this.cancelButton = Utils.findRequiredView(source, R.id.gif_export_cancel_button, "method 'onClickCancel'");
        // DebouncingOnClickListener drops a click that arrives right after another, so a double
        // tap doesn't run the handler twice.
        this.cancelButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickCancel();
            }
        });

        this.doneButton = Utils.findRequiredView(source, R.id.gif_export_done_button, "method 'onClickDone'");
        this.doneButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickDone();
            }
        });
    }

    @Override
    public void unbind() {
        GifExportSettingsActivity target = this.target;
        // A second unbind throws, since the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Drops the activity's references to the layout's views.
        target.rootView = null;
        target.adViewGroup = null;
        target.adjustSpeedSeekBar = null;
        target.speedTextView = null;
        target.trimView = null;
        target.trimCaptionLeftTextView = null;
        target.trimCaptionCenterTextView = null;
        target.trimCaptionRightTextView = null;
        target.boomerangSwitchButton = null;
        target.gifPreviewPlayer = null;

        // Removing the listeners stops the buttons from calling into the activity after unbind.
        cancelButton.setOnClickListener(null);
        this.cancelButton = null;

        doneButton.setOnClickListener(null);
        this.doneButton = null;
    }

    private View cancelButton;
    private View doneButton;
}
