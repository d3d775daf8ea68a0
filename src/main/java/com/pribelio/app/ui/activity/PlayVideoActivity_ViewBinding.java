/*
 * Binds PlayVideoActivity's view fields and its done button to the inflated layout, and unbind
 * reverses it. Each lookup is required, so a missing view fails binding with an exception that
 * names the field.
 */
package com.pribelio.app.ui.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PlayVideoActivity_ViewBinding implements Unbinder {
    private PlayVideoActivity target;

    public PlayVideoActivity_ViewBinding(PlayVideoActivity target, View source) {
        this.target = target;

        target.playerContainer = Utils.findRequiredViewAsType(source, R.id.play_video_player_container, "field 'playerContainer'", ViewGroup.class);
        // fullscreenBarLayout is declared as a plain View, so no typed lookup is needed.
        target.fullscreenBarLayout = Utils.findRequiredView(source, R.id.fullscreen_bar_layout, "field 'fullscreenBarLayout'");
        target.fullscreenSeekBar = Utils.findRequiredViewAsType(source, R.id.fullscreen_bar_duration_seek_bar, "field 'fullscreenSeekBar'", SeekBar.class);
        target.fullscreenTimeLeftTextView = Utils.findRequiredViewAsType(source, R.id.fullscreen_bar_time_left_text_view, "field 'fullscreenTimeLeftTextView'", TextView.class);
        target.fullscreenTimeRightTextView = Utils.findRequiredViewAsType(source, R.id.fullscreen_bar_time_right_text_view, "field 'fullscreenTimeRightTextView'", TextView.class);

        this.doneButton = Utils.findRequiredView(source, R.id.fullscreen_bar_done_button, "method 'onDoneClicked'");
        // Debounced so a tap that follows another too closely is dropped.
        this.doneButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDoneClicked();
            }
        });
    }

    @Override
    public void unbind() {
        PlayVideoActivity target = this.target;
        // A second unbind throws because the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.playerContainer = null;
        target.fullscreenBarLayout = null;
        target.fullscreenSeekBar = null;
        target.fullscreenTimeLeftTextView = null;
        target.fullscreenTimeRightTextView = null;

        // Removing the listener keeps the done button from reaching the activity after unbind.
        doneButton.setOnClickListener(null);
        this.doneButton = null;
    }

    private View doneButton;
}
