/*
 * ButterKnife binding for SpeedVideoFragment: the constructor finds each view by id and assigns it
 * to the fragment's annotated fields. It also attaches debounced click listeners that call
 * onClickDone and onClickCancel. The cancel button is not stored on the fragment. Only this
 * binding keeps it, so unbind can detach its listener. unbind clears every field and listener, and
 * calling it a second time throws IllegalStateException.
 */
package com.pribelio.app.ui.speedvideo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.common.widget.trimtimeline.TrimVideoTimelineView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SpeedVideoFragment_ViewBinding implements Unbinder {
    private SpeedVideoFragment target;

    private View doneButtonView;
    private View cancelButtonView;

    /**
     * Each findRequired call throws an exception quoting its description string when the id is
     * missing, or when the view has the wrong type, so a layout without one of these views fails
     * here.
     */
    public SpeedVideoFragment_ViewBinding(final SpeedVideoFragment target, View source) {
        this.target = target;

        View view;
        target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", ViewGroup.class);
        target.adViewGroup = Utils.findRequiredViewAsType(source, R.id.speed_video_timeline_placeholder, "field 'adViewGroup'", ViewGroup.class);
        target.adjustSpeedSeekBar = Utils.findRequiredViewAsType(source, R.id.sbAdjustSpeed, "field 'adjustSpeedSeekBar'", SeekBar.class);
        target.trimView = Utils.findRequiredViewAsType(source, R.id.speed_video_timeline_view, "field 'trimView'", TrimVideoTimelineView.class);
        target.mTvSpeedValue = Utils.findRequiredViewAsType(source, R.id.tvSpeedValue, "field 'mTvSpeedValue'", TextView.class);
        target.trimCaptionLeftTextView = Utils.findRequiredViewAsType(source, R.id.trim_caption_left, "field 'trimCaptionLeftTextView'", TextView.class);
        target.trimCaptionCenterTextView = Utils.findRequiredViewAsType(source, R.id.trim_caption_center, "field 'trimCaptionCenterTextView'", TextView.class);
        target.trimCaptionRightTextView = Utils.findRequiredViewAsType(source, R.id.trim_caption_right, "field 'trimCaptionRightTextView'", TextView.class);
        // The done view is both a field and a click target, so the description names both.
        view = Utils.findRequiredView(source, R.id.edit_subscreen_done_button, "field 'doneButton' and method 'onClickDone'");
        target.doneButton = view;
        doneButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view0) {
                target.onClickDone();
            }
        });
        // The cancel button is only a click target, with no fragment field.
        view = Utils.findRequiredView(source, R.id.edit_subscreen_cancel_button, "method 'onClickCancel'");
        cancelButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view0) {
                target.onClickCancel();
            }
        });
    }

    @Override
    public void unbind() {
        SpeedVideoFragment target1 = target;
        // target is nulled first, so this check rejects a second unbind.
        if (target1 == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;
        target1.rootView = null;
        target1.adViewGroup = null;
        target1.adjustSpeedSeekBar = null;
        target1.trimView = null;
        target1.mTvSpeedValue = null;
        target1.trimCaptionLeftTextView = null;
        target1.trimCaptionCenterTextView = null;
        target1.trimCaptionRightTextView = null;
        target1.doneButton = null;
        // Clearing the listeners drops the anonymous classes that hold target, so the views no
        // longer reference the fragment.
        doneButtonView.setOnClickListener(null);
        doneButtonView = null;
        cancelButtonView.setOnClickListener(null);
        cancelButtonView = null;
    }
}
