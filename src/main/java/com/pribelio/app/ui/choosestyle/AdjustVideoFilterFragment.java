/*
 * Edits one filter strength as a whole-number percentage on a seek bar and reports it to a
 * listener as a fraction. The caller sets the callback, title and strength before the fragment is
 * shown. onActivityCreated then fills in the views, or cancels at once if no strength was set.
 * Each drag by the user sends the new fraction. Cancel re-sends the value that setStrength gave
 * and reports onConfirmed(false); done reports onConfirmed(true).
 */
package com.pribelio.app.ui.choosestyle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.fragment.BaseFragment;

public class AdjustVideoFilterFragment extends BaseFragment {

    /**
     * Filled by ButterKnife.bind in onCreateView and set to null by unbinder in onDestroyView, so
     * they can be used only while the view exists.
     */
    @BindView(R.id.tvTitleBarTitle) TextView titleTextView;
    @BindView(R.id.adjust_video_filter_strength_text_view) TextView strengthTextView;
    @BindView(R.id.adjust_video_filter_seekbar) SeekBar strengthSeekBar;

    private Unbinder unbinder;
    /**
     * -1 means setStrength has not been called yet, and onActivityCreated() checks for it.
     */
    private int originalStrength = -1;
    /**
     * Current percentage, updated on each drag; it is -1 until setStrength runs, and
     * originalStrength keeps the value given there for cancel.
     */
    private int strength = -1;
    private String title;
    /**
     * May stay null: cancel then removes the fragment itself, and done does nothing.
     */
    private FilterStrengthListener callback;

    /**
     * Strengths arrive as the percentage divided by 100, so a seek bar at 75 sends 0.75.
     */
    public interface FilterStrengthListener {
        void onStrengthChanged(float strength);
        void onConfirmed(boolean isConfirmed);
    }

    public static AdjustVideoFilterFragment newInstance() {
        return new AdjustVideoFilterFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Reverts before reporting: if setStrength gave 0.4 and the user dragged to 70, the listener
     * got 0.7 earlier, then gets 0.4 here, then onConfirmed(false).
     */
    @OnClick(R.id.adjust_video_filter_cancel_button) void onClickCancel() {
        if (callback != null) {
            if (originalStrength != -1)
                callback.onStrengthChanged((float) originalStrength / 100);
            callback.onConfirmed(false);
        } else {
            removeSelf();
        }
    }

    @OnClick(R.id.adjust_video_filter_done_button) void onClickDone() {
        if (callback != null)
            callback.onConfirmed(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // No strength was ever given, so this reports a cancel or, with no callback, removes the
        // fragment.
        if (strength == -1) {
            onClickCancel();
            return;
        }

        titleTextView.setText(title);
        strengthTextView.setText(String.valueOf(strength));
        // Only changes made by the user are forwarded, so the setProgress calls below and in
        // setStrength send nothing back to the callback.
        strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    strength = progress;
                    strengthTextView.setText(String.valueOf(strength));
                    if (callback != null)
                        callback.onStrengthChanged((float) strength / 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        strengthSeekBar.setProgress(strength);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_adjust_video_filter, container, false);
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    public void setCallback(FilterStrengthListener callback) {
        this.callback = callback;
    }

    /**
     * Truncates to a whole percentage (0.755 gives 75) and resets the cancel value too; an input
     * that comes out as -1 reads as unset.
     */
    public void setStrength(float strength) {
        this.strength = this.originalStrength = (int) (strength * 100);
        // Null before onCreateView and after onDestroyView(). In that case onActivityCreated() applies the stored value later.
        if (strengthSeekBar != null)
            strengthSeekBar.setProgress(this.strength);
    }

    /**
     * Only stored; the title reaches the view in onActivityCreated, so a call after that changes
     * nothing on screen.
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
