/*
 * Shows a popup that lists every transition type, reports the first one tapped to a listener, and
 * then slides itself away. onCreateView inflates and binds the views, and onActivityCreated makes
 * the activity's background area dismiss the picker and then fills the recycler. onCreateAnimator
 * slides the root vertically between getPopupOffset() and 0 over 300 ms and shows the background
 * once entry ends. dismiss plays a downward animation and, when it ends, hides the background and
 * asks the hosting BaseActivity to remove the fragment.
 */
package com.pribelio.app.ui.transition_picker;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.activity.BaseActivity;
import com.pribelio.app.ui.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ItemClickListener;
import unnamed.TransitionUtil;

public class TransitionPickerFragment extends BaseFragment {
    private Unbinder unbinder;
    private OnTransitionSelectedListener listener;
    private View backgroundArea;
    // Only the first selection is handled; the picker closes afterwards
    boolean selectionEnabled = true;

    public interface OnTransitionSelectedListener {
        void onTransitionSelected(TransitionUtil.Type transition);
    }

    @BindView(R.id.transition_picker_recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.transition_picker_root_layout)
    View rootView;

    private void setupRecycler() {
        // The flag is reset on each setup, so a newly set-up view accepts one tap again.
        selectionEnabled = true;
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        final List<TransitionUtil.Type> items = new ArrayList<>();
        // Every enum constant is listed in declaration order. The adapter and the click handler
        // share this one list, so a position maps straight back to its type.
        items.addAll(Arrays.asList(TransitionUtil.Type.values()));
        TransitionPickerAdapter adapter = new TransitionPickerAdapter(items, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // With no listener set, a tap is ignored and selection stays enabled.
                if (listener != null && selectionEnabled) {
                    listener.onTransitionSelected(items.get(position));
                    // dismiss only starts an animation, so the flag is cleared right after it on
                    // the same thread, and any tap during the slide-out is blocked.
                    dismiss();
                    selectionEnabled = false;
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void hideBackground() {
        if (backgroundArea != null) {
            backgroundArea.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After unbind, rootView and recyclerView are null, so a later dismiss takes the branch
        // that only hides the background.
        unbinder.unbind();
    }
    @OnClick
    void onClickCancel() {
        dismiss();
    }
    public void dismiss() {
        // Detaching the background listener first keeps further background taps from starting
        // another dismiss animation.
        backgroundArea.setOnClickListener(null);
        Animation menuAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.menu_down);
        menuAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal waits for the animation end so the slide-down stays visible. The
                // activity must be a BaseActivity, or the cast throws.
                hideBackground();
                ((BaseActivity) getActivity()).removeFragment(TransitionPickerFragment.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Without a root view there is nothing to animate, so only the background is hidden and
        // the fragment is not removed here.
        if (rootView != null) {
            rootView.startAnimation(menuAnimation);
        } else {
            hideBackground();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_transition_picker, container, false);
        unbinder = ButterKnife.bind(this, inflatedView);
        return inflatedView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // vBackgroundArea is looked up in the activity's layout, not this fragment's. If it is
        // absent, findViewById returns null and setOnClickListener throws.
        backgroundArea = getActivity().findViewById(R.id.vBackgroundArea);
        backgroundArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setupRecycler();
    }

    public void setListener(OnTransitionSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Entering moves from the offset to 0, and exiting moves from 0 back to the offset. For
        // example, an offset of 500 slides the root from 500 px down to its resting position.
        float startY = getPopupOffset();
        float endY = 0;

        Animator anim;
        if (enter) {
            anim = ObjectAnimator.ofFloat(rootView, "translationY", startY, endY);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The background appears only after the slide-in ends, and never on exit.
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
            anim = ObjectAnimator.ofFloat(rootView, "translationY", endY, startY);
        }
        long duration = 300;
        anim.setDuration(duration);

        return anim;
    }
}
