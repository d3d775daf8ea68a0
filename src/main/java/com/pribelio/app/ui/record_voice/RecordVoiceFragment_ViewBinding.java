/*
 * Connects the record-voice layout to RecordVoiceFragment. The constructor writes four views into
 * the fragment's fields and attaches debouncing click listeners that call onClickRecord(),
 * onClickDone() and onClickCancel(). The cancel button is looked up only to receive its listener,
 * so the fragment has no field for it. unbind() removes the three listeners and nulls the
 * fragment's view fields; a second call throws IllegalStateException.
 */
package com.pribelio.app.ui.record_voice;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RecordVoiceFragment_ViewBinding implements Unbinder {
    private RecordVoiceFragment target;
    private View recordButton;
    private View doneButton;
    private View cancelButton;

    public RecordVoiceFragment_ViewBinding(RecordVoiceFragment target, View source) {
        this.target = target;
        target.adViewGroup = Utils.findRequiredViewAsType(source, R.id.record_voice_timeline_placeholder, "field 'adViewGroup'", ViewGroup.class);
        target.mTimeView = Utils.findRequiredViewAsType(source, R.id.record_voice_time_text_view, "field 'mTimeView'", TextView.class);
        // One view does two jobs: it is the fragment's mRecordButton, which startRecording() and
        // stopRecording() mark as activated, and it is the click source for onClickRecord().
        View directSource = Utils.findRequiredView(source, R.id.record_voice_record_button, "field 'mRecordButton' and method 'onClickRecord'");
        target.mRecordButton = directSource;
        this.recordButton = directSource;
        this.recordButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickRecord();
            }
        });
        directSource = Utils.findRequiredView(source, R.id.edit_subscreen_done_button, "field 'mDoneButton' and method 'onClickDone'");
        target.mDoneButton = directSource;
        this.doneButton = directSource;
        this.doneButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickDone();
            }
        });
        directSource = Utils.findRequiredView(source, R.id.edit_subscreen_cancel_button, "method 'onClickCancel'");
        this.cancelButton = directSource;
        this.cancelButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickCancel();
            }
        });
    }

    @Override
    public void unbind() {
        RecordVoiceFragment target = this.target;
        // The fragment calls this from onDestroyView(). Afterwards its four view fields are null,
        // so fragment code running later must not touch them.
        if (target != null) {
            this.target = null;
            target.adViewGroup = null;
            target.mTimeView = null;
            target.mRecordButton = null;
            target.mDoneButton = null;
            this.recordButton.setOnClickListener(null);
            this.recordButton = null;
            this.doneButton.setOnClickListener(null);
            this.doneButton = null;
            this.cancelButton.setOnClickListener(null);
            this.cancelButton = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
