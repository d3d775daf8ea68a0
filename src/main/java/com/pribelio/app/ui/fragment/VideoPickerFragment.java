/*
 * Shows a slide-up popup that offers an album pick or a recording, over a background view found in
 * the host activity. Album and record first notify the listener and then dismiss. Cancel and
 * background taps only dismiss. onCreateAnimator slides the popup in and shows the background at
 * the end. dismissPopup slides it out, hides the background and asks the BaseActivity host to
 * remove this fragment. Any failure during that removal is logged, not thrown.
 */
package com.pribelio.app.ui.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.activity.BaseActivity;

import unnamed.ErrorReporter;

public class VideoPickerFragment extends BaseFragment {
    private Unbinder unbinder;
    private VideoPickerListener listener;
    /**
     * Found in onActivityCreated in the activity's view tree. Dismissal relies on it being set.
     */
    private View backgroundArea;

    @BindView(R.id.video_picker_layout)
    View mPopupView;

    @OnClick
    void onClickAlbum() {
        // With no listener set, an album or record tap does nothing, and the popup stays open.
        if (listener != null) {
            // The listener runs before the slide-down starts, so it sees this fragment still
            // attached.
            listener.onAlbumSelected();
            dismissPopup();
        }
    }

    @OnClick
    void onClickCancel() {
        dismissPopup();
    }

    @OnClick
    void onClickRecord() {
        if (listener != null) {
            listener.onRecordSelected();
            dismissPopup();
        }

    }

    public interface VideoPickerListener {
        void onAlbumSelected();

        void onRecordSelected();
    }

    /**
     * Every dismissal path ends here, including album, record, cancel and background taps.
     */
    public void dismissPopup() {
        // Cleared first so background taps during the exit animation cannot dismiss again. It is
        // used without a null check, so dismissal must follow onActivityCreated().
        backgroundArea.setOnClickListener(null);
        // When getActivity() is null or destroyed, nothing animates and the fragment is not removed. Only
        // the background click listener has been cleared.
        if (getActivity() != null && !getActivity().isDestroyed()) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_down);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                // Runs only when the animation started on mPopupView. It hides the background
                // first, then removes the fragment.
                @Override
                public void onAnimationEnd(Animation animation) {
                    hideBackgroundArea();
                    // Catches any exception from the cast or the removal, such as a host that is
                    // not a BaseActivity. The exception is logged and printed so it does not
                    // escape the animation callback.
                    try {
                        ((BaseActivity) getActivity()).removeFragment(VideoPickerFragment.this);
                    } catch (Exception e){
                        ErrorReporter.getInstance().logException(e, VideoPickerFragment.class.getSimpleName());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // After unbind, mPopupView is null. Then the background is hidden but the fragment is
            // not removed, because the animation end never fires.
            if (mPopupView != null)
                mPopupView.startAnimation(animation);
            else
                hideBackgroundArea();
        }
    }

    private void hideBackgroundArea() {
        if (backgroundArea != null) {
            backgroundArea.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_picker,
                container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backgroundArea = getActivity().findViewById(R.id.vBackgroundArea);
        // Any tap on the background dismisses the popup without notifying the listener.
        backgroundArea.setOnClickListener(view -> dismissPopup());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    public void setPickerListener(VideoPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Entering slides translationY from this offset to 0, and exiting slides it back. Each
        // direction lasts 300 ms.
        float offset = getPopupOffset();
        ObjectAnimator offsetAnimator;

        if (enter) {
            offsetAnimator = ObjectAnimator.ofFloat(mPopupView, "translationY", offset, 0f);
            offsetAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The background appears only after the slide-in ends, so it cannot be tapped
                    // while the popup is still moving.
                    if (backgroundArea != null) {
                        backgroundArea.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        } else {
            offsetAnimator = ObjectAnimator.ofFloat(mPopupView, "translationY", 0f, offset);
        }
        offsetAnimator.setDuration(300L);
        return offsetAnimator;
    }
}
