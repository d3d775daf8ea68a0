/*
 * Injects the trim fragment's views and click handlers from its inflated layout, and undoes this
 * on unbind. The constructor looks up each view by id as a required view, assigns it to the
 * fragment's field, and attaches debouncing click listeners that forward to the fragment's handler
 * methods. Each clickable view is also kept in its own field so that unbind can detach its
 * listener. unbind nulls every fragment field it set and may run only once.
 */
package com.pribelio.app.ui.trimvideo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.common.widget.ContinuousClickImageView;
import com.pribelio.app.ui.common.widget.trimtimeline.TrimVideoTimelineView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TrimVideoFragment_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind. A null value marks the bindings as already released.
     */
    private TrimVideoFragment target;

    /**
     * Hold the clickable views only so that unbind can remove their listeners. The cancel, cut and
     * split buttons have no field in the fragment.
     */
    private View trimButtonView;
    private View doneButtonView;
    private View cancelButtonView;
    private View cutButtonView;
    private View splitButtonView;

    public TrimVideoFragment_ViewBinding(TrimVideoFragment target, View source) {
        this.target = target;

        View view;
        // The quoted text names the field or method being bound, and is used to describe a missing
        // view.
        target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", ViewGroup.class);
        target.adViewGroup = Utils.findRequiredViewAsType(source, R.id.trim_timeline_placeholder, "field 'adViewGroup'", ViewGroup.class);
        target.trimView = Utils.findRequiredViewAsType(source, R.id.trim_timeline_view, "field 'trimView'", TrimVideoTimelineView.class);
        view = Utils.findRequiredView(source, R.id.llTrimVideoTrim, "field 'trimVideoTrimButton' and method 'onClickTrimButton'");
        target.trimVideoTrimButton = view;
        trimButtonView = view;
        // DebouncingOnClickListener drops rapid repeated clicks, so a double tap runs the handler
        // only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickTrimButton(v);
            }
        });
        target.trimCaptionLeftTextView = Utils.findRequiredViewAsType(source, R.id.trim_caption_left, "field 'trimCaptionLeftTextView'", TextView.class);
        target.trimCaptionCenterTextView = Utils.findRequiredViewAsType(source, R.id.trim_caption_center, "field 'trimCaptionCenterTextView'", TextView.class);
        target.trimCaptionRightTextView = Utils.findRequiredViewAsType(source, R.id.trim_caption_right, "field 'trimCaptionRightTextView'", TextView.class);
        target.previousFrameButton = Utils.findRequiredViewAsType(source, R.id.trim_timeline_previous_button, "field 'previousFrameButton'", ContinuousClickImageView.class);
        target.nextFrameButton = Utils.findRequiredViewAsType(source, R.id.trim_timeline_next_button, "field 'nextFrameButton'", ContinuousClickImageView.class);
        view = Utils.findRequiredView(source, R.id.edit_subscreen_done_button, "field 'doneButton' and method 'onClickStartTrim'");
        target.doneButton = view;
        doneButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickStartTrim();
            }
        });
        view = Utils.findRequiredView(source, R.id.edit_subscreen_cancel_button, "method 'onClickCancel'");
        cancelButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickCancel();
            }
        });
        view = Utils.findRequiredView(source, R.id.llTrimVideoCut, "method 'onClickCutButton'");
        cutButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickCutButton(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.llTrimVideoSplit, "method 'onClickSplitButton'");
        splitButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickSplitButton(v);
            }
        });
    }

    @Override
    public void unbind() {
        TrimVideoFragment target = this.target;
        // A second unbind call fails here instead of dereferencing cleared fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Cleared before the fields, so the binding no longer refers to the fragment once unbind
        // has started.
        this.target = null;

        target.rootView = null;
        target.adViewGroup = null;
        target.trimView = null;
        target.trimVideoTrimButton = null;
        target.trimCaptionLeftTextView = null;
        target.trimCaptionCenterTextView = null;
        target.trimCaptionRightTextView = null;
        target.previousFrameButton = null;
        target.nextFrameButton = null;
        target.doneButton = null;

        // Removing the listeners keeps the views from calling back into a fragment whose view
        // fields are now null.
        trimButtonView.setOnClickListener(null);
        trimButtonView = null;
        doneButtonView.setOnClickListener(null);
        doneButtonView = null;
        cancelButtonView.setOnClickListener(null);
        cancelButtonView = null;
        cutButtonView.setOnClickListener(null);
        cutButtonView = null;
        splitButtonView.setOnClickListener(null);
        splitButtonView = null;
    }
}
