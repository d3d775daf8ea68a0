/*
 * Connects TrimSoundFragment's annotated fields and click handlers to the views of its inflated
 * layout; ButterKnife.bind uses this class for that fragment. The constructor looks up each
 * required view by id, assigns it to the fragment field, and sets debouncing click listeners for
 * the two fade toggles, Done and Cancel. The four clickable views are also kept here. unbind nulls
 * every fragment view field, clears those listeners, and may run only once.
 */
package com.pribelio.app.ui.trimsound;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.common.widget.ContinuousClickImageView;
import com.pribelio.app.ui.trimmusic.TrimAudioWaveView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TrimSoundFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, so a second unbind finds it null and throws.
     */
    private TrimSoundFragment target;

    /**
     * Kept so unbind can still clear these views' listeners after the fragment's fields are
     * nulled.
     */
    private View fadeInView;
    private View fadeOutView;
    private View doneView;
    private View cancelView;

    public TrimSoundFragment_ViewBinding(TrimSoundFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails with an error that quotes this description when the id is missing
        // from the layout.
        view = Utils.findRequiredView(source, R.id.trim_song_fade_in_toggle_button, "field 'fadeInButton' and method 'onFadeButtonClicked'");
        target.fadeInButton = view;
        fadeInView = view;
        // Both fade toggles call the same method with the clicked view, which tells
        // onFadeButtonClicked which toggle to flip. DebouncingOnClickListener drops a click that
        // arrives before the previous one has been handled.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onFadeButtonClicked(view);
            }
        });
        view = Utils.findRequiredView(source, R.id.trim_song_fade_out_toggle_button, "field 'fadeOutButton' and method 'onFadeButtonClicked'");
        target.fadeOutButton = view;
        fadeOutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onFadeButtonClicked(view);
            }
        });
        // Typed lookups also check the view's class and fail with the description on a mismatch.
        target.startTimeTextView = Utils.findRequiredViewAsType(source, R.id.trim_song_start_time_text_view, "field 'startTimeTextView'", TextView.class);
        target.stopTimeTextView = Utils.findRequiredViewAsType(source, R.id.trim_song_stop_time_text_view, "field 'stopTimeTextView'", TextView.class);
        target.audioWaveView = Utils.findRequiredViewAsType(source, R.id.trim_song_audio_wave_view, "field 'audioWaveView'", TrimAudioWaveView.class);
        target.previousFrameButton = Utils.findRequiredViewAsType(source, R.id.trim_song_previous_value_button, "field 'previousFrameButton'", ContinuousClickImageView.class);
        target.nextFrameButton = Utils.findRequiredViewAsType(source, R.id.trim_song_next_value_button, "field 'nextFrameButton'", ContinuousClickImageView.class);
        view = Utils.findRequiredView(source, R.id.edit_subscreen_done_button, "field 'doneButton' and method 'onClickDone'");
        target.doneButton = view;
        doneView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClickDone();
            }
        });
        target.loadingWave = Utils.findRequiredViewAsType(source, R.id.loading_wave, "field 'loadingWave'", ProgressBar.class);
        // Cancel has no field in the fragment; only its click is bound.
        view = Utils.findRequiredView(source, R.id.edit_subscreen_cancel_button, "method 'onClickCancel'");
        cancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClickCancel();
            }
        });
    }

    @Override
    public void unbind() {
        TrimSoundFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the fields, so any later call fails the check above.
        this.target = null;

        target.fadeInButton = null;
        target.fadeOutButton = null;
        target.startTimeTextView = null;
        target.stopTimeTextView = null;
        target.audioWaveView = null;
        target.previousFrameButton = null;
        target.nextFrameButton = null;
        target.doneButton = null;
        target.loadingWave = null;

        // Listeners are removed through the kept views because the fragment's own fields are
        // already null at this point.
        fadeInView.setOnClickListener(null);
        fadeInView = null;
        fadeOutView.setOnClickListener(null);
        fadeOutView = null;
        doneView.setOnClickListener(null);
        doneView = null;
        cancelView.setOnClickListener(null);
        cancelView = null;
    }
}
