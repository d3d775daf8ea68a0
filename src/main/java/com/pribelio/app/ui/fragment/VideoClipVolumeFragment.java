/*
 * Edits one clip's volume with a seek bar, step buttons, and done and cancel buttons. The host
 * activity must implement VolumeListener, and onAttach enforces this. Each user change reports the
 * new value with isFinished false, so playback can follow the change live. Done reports the
 * current value with true, and cancel reports the value set through setVolume with false. Both
 * then trigger the activity's back press. setVolume can arrive before the view exists, because
 * onResume copies currentVolume into the bar.
 */
package com.pribelio.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import unnamed.ErrorReporter;

public class VideoClipVolumeFragment extends Fragment {

    private Unbinder unbinder;
    /**
     * The value restored on cancel. Only setVolume changes it, and it stays 100 if setVolume is
     * never called.
     */
    private int originalVolume = 100;
    /**
     * The last value the user picked. Done sends this value, and onResume restores it to the bar.
     */
    private int currentVolume = 100;

    @BindView(R.id.sbSoundValueOriginal)
    SeekBar mVolumeBar;

    @BindView(R.id.clip_volume_bar_done_button)
    View doneButton;
    private VolumeListener volumeListener;

    public interface VolumeListener {
        void onVolumeChanged(int volume, boolean isFinished);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_clip_volume,
                container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done stays disabled until the first user change. Without a change, only cancel is
        // available.
        doneButton.setEnabled(false);
        mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean isChanged) {
                // Only user-driven changes count. setProgress calls from setVolume and onResume() arrive
                // with fromUser false, so they neither enable done nor notify the listener.
                if(isChanged) {
                    onUserChange(i);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is logged and then rethrown as a new ClassCastException whose message
            // names the activity.
            volumeListener = (VolumeListener) activity;
        } catch (ClassCastException e) {
            ErrorReporter.getInstance().logException(e, VideoClipVolumeFragment.class.getSimpleName());
            throw new ClassCastException(activity.toString()
                    + " must implement SoundBarListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies a value set while the view was gone, or keeps the user's last value when the
        // fragment comes back.
        mVolumeBar.setProgress(currentVolume);
    }

    /**
     * May be called before the view exists. The stored value reaches the bar later through onResume().
     */
    public void setVolume(int volume){
        originalVolume = volume;
        currentVolume = volume;
        if(mVolumeBar != null) {
            mVolumeBar.setProgress(volume);
        }
    }

    @OnClick
    void onClickCancel() {
        // Reports the value from setVolume, not currentVolume. This undoes any live changes sent
        // during editing.
        volumeListener.onVolumeChanged(originalVolume, false);
        getActivity().onBackPressed();
    }

    @OnClick
    void onClickDone() {
        volumeListener.onVolumeChanged(currentVolume, true);
        getActivity().onBackPressed();
    }

    @OnClick
    public void onClickVolumeDown() {
        // SeekBar clamps the step to its range, so the value reported is the one read back, not
        // the requested one. If the bar's max is 100, a step up from 95 reports 100.
        mVolumeBar.incrementProgressBy(-10);
        onUserChange(mVolumeBar.getProgress());
    }

    @OnClick
    public void onClickVolumeUp() {
        mVolumeBar.incrementProgressBy(10);
        onUserChange(mVolumeBar.getProgress());
    }

    /**
     * A change by the user: a drag of the bar, or a button step (incrementProgressBy reports
     * fromUser false, so the seek bar listener skips it).
     */
    private void onUserChange(int volume) {
        // Once enabled, done stays enabled for the life of this view. The next onActivityCreated
        // disables it again.
        if(!doneButton.isEnabled()){
            doneButton.setEnabled(true);
        }
        currentVolume = volume;
        volumeListener.onVolumeChanged(currentVolume, false);
    }

}
