package com.pribelio.app.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import unnamed.BaseEditFragment;

/**
 * Base of the screens that show a project's video (editor and player). It keeps the playback
 * position to come back to (clip id, time in the clip, timeline scroll) across recreation, and
 * places the panels and edit subpages in their containers.
 */
public class VideoBaseActivity extends BaseActivity {

    private static final String KEY_SAVED_CLIP_ID = "saved_clip_id";
    private static final String KEY_SAVED_CLIP_TIME = "saved_clip_time";
    private static final String KEY_SAVED_SCROLL_X = "saved_scroll_x";

    /** Id of the clip that was playing, 0 when nothing is saved. */
    protected int savedClipId;
    /** Position inside that clip in ms. */
    protected int savedClipTime;
    /** Horizontal scroll of the timeline in px. */
    protected int savedScrollX;

    private boolean exitHandled;

    /**
     * Reads back the position saved by onSaveInstanceState. Nothing changes for a fresh start
     * (null state).
     */
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        savedClipId = savedInstanceState.getInt(KEY_SAVED_CLIP_ID, savedClipId);
        savedClipTime = savedInstanceState.getInt(KEY_SAVED_CLIP_TIME, savedClipTime);
        savedScrollX = savedInstanceState.getInt(KEY_SAVED_SCROLL_X, savedScrollX);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SAVED_CLIP_ID, savedClipId);
        outState.putInt(KEY_SAVED_CLIP_TIME, savedClipTime);
        outState.putInt(KEY_SAVED_SCROLL_X, savedScrollX);
    }

    /**
     * Gets the screen ready for a back navigation started from the screen's own back button: the
     * soft keyboard is closed and pending fragment changes are applied, so onBackPressed sees the
     * panels that are really showing.
     */
    protected void prepareBack() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
        if (!getSupportFragmentManager().isStateSaved()) {
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Runs once when the screen finishes. The saved position belongs to this visit only, so it
     * is cleared, and a progress dialog still up is closed.
     */
    public void onExit() {
        savedClipId = 0;
        savedClipTime = 0;
        savedScrollX = 0;
        hideProgress();
    }

    @Override
    public void finish() {
        if (!exitHandled) {
            exitHandled = true;
            onExit();
        }
        super.finish();
    }

    /**
     * Puts the fragment into the container in place of what it holds. A fragment that is already
     * added stays as it is.
     */
    public void showFragment(int containerId, Fragment fragment) {
        if (fragment == null || fragment.isAdded() || isDestroyed()) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Puts the fragment into the container in place of what it holds, with a fade.
     */
    public void replaceFragment(int containerId, Fragment fragment) {
        if (fragment == null || isDestroyed()) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(containerId, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Adds an edit subpage on top of the container's content.
     *
     * @param addToBackStack whether system back pops the subpage by itself
     * @param animate whether the subpage fades in
     */
    public void addFragment(int containerId, Fragment fragment, boolean addToBackStack, boolean animate) {
        if (fragment == null || fragment.isAdded() || isDestroyed()) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out);
        }
        transaction.add(containerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Takes a panel away with a fade.
     */
    public void closeFragment(Fragment fragment) {
        remove(fragment, true, false);
    }

    /**
     * Takes a panel away at once and synchronously, for when another screen is started right
     * after.
     */
    public void dismissFragment(Fragment fragment) {
        remove(fragment, false, true);
    }

    /**
     * Takes an edit subpage away, faded out when animate is set.
     */
    public void removeEditFragment(BaseEditFragment fragment, boolean animate) {
        remove(fragment, animate, false);
    }

    /**
     * Animates the next layout change of the group's children (visibility, size, position).
     */
    public void beginLayoutTransition(ViewGroup group) {
        if (group != null) {
            TransitionManager.beginDelayedTransition(group);
        }
    }

    private void remove(Fragment fragment, boolean animate, boolean now) {
        if (fragment == null || !fragment.isAdded() || isDestroyed()) {
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(0, android.R.anim.fade_out);
        }
        transaction.remove(fragment);
        if (now) {
            transaction.commitNowAllowingStateLoss();
        } else {
            transaction.commitAllowingStateLoss();
        }
    }
}
