/*
 * Shows a slide-up popup with three sound choices and a cancel button, over a background view that
 * belongs to the host activity. ButterKnife binds the popup views in onCreateView, and
 * onActivityCreated finds the background view, so dismissal must come after both. On the way in,
 * onCreateAnimator slides the popup up and then shows the background. Every exit goes through
 * dismissWithResult, which plays a slide-down animation and then hides the background. After that
 * it either passes the chosen index to the listener or asks the activity to remove this fragment.
 * In the listener case, this code does not remove the fragment.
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

public class SoundSettingsFragment extends BaseFragment {
    /**
     * Set in onCreateView and used in onDestroyView to clear the bound views and their click
     * listeners.
     */
    private Unbinder unbinder;
    private SoundSelectListener listener;
    /**
     * Found in the activity's view tree, not in this fragment's layout. Each dismissal clears its
     * click listener, and it is hidden after the exit animation.
     */
    private View backgroundArea;

    @BindView(R.id.rootSoundSettings)
    View mPopupView;

    @OnClick
    void onClickCancel() {
        dismissPopup();
    }

    /**
     * The indices 0, 1 and 2 stand for music, tracks and sounds. They are the values passed to
     * onSoundSelected.
     */
    @OnClick
    void onClickMusic() {
        dismissWithResult(0);
    }

    @OnClick
    void onClickTracks() {
        dismissWithResult(1);
    }

    @OnClick
    void onClickSounds() {
        dismissWithResult(2);
    }

    /**
     * Receives only 0, 1 or 2, because a cancel result of -1 never reaches it.
     */
    public interface SoundSelectListener {
        void onSoundSelected(int which);
    }

    public void dismissPopup() {
        dismissWithResult(-1);
    }

    // A result of -1 closes the popup without notifying the listener
    private void dismissWithResult(final int result) {
        // Cleared first so a background tap during the exit animation cannot start a second
        // dismissal. backgroundArea is used here without a null check, so dismissal must not
        // happen before onActivityCreated() has assigned it.
        backgroundArea.setOnClickListener(null);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_down);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            // Runs only if the animation was started on mPopupView. The popup has slid out of view
            // before the background hides and the result is handled.
            @Override public void onAnimationEnd(Animation animation) {
                hideBackgroundArea();
                // With no listener set, a real choice falls through to removal just as a cancel
                // does. For example, a tracks tap (1) with a null listener simply closes the
                // popup.
                if (listener != null && result!=-1) {
                    listener.onSoundSelected(result);
                } else {
                    ((BaseActivity) getActivity()).removeFragment(SoundSettingsFragment.this);
                }
            }
            @Override public void onAnimationRepeat(Animation animation) { }
        });
        // mPopupView is null after unbind. In that case no animation runs, so the end callback
        // above never fires: the background is hidden, but there is no listener call and no
        // removal.
        if (mPopupView != null )
            mPopupView.startAnimation(animation);
        else
            hideBackgroundArea();
    }

    private void hideBackgroundArea() {
        if (backgroundArea != null) {
            backgroundArea.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sound_settings,
                container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host layout must contain vBackgroundArea. If it does not, findViewById returns null
        // and the next line throws.
        backgroundArea = getActivity().findViewById(R.id.vBackgroundArea);
        backgroundArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopup();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets mPopupView back to null, which is why the dismissal code checks it.
        unbinder.unbind();
    }

    public void setSoundListener(SoundSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Both directions use this distance. Entering animates translationY from offset to 0, and
        // exiting animates it from 0 to offset, each over 300 ms.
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
                    // The background appears only after the slide-in finishes, so a tap on it
                    // cannot dismiss a popup that is still moving.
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
