package com.pribelio.app.ui.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's fragments: the panels that slide in over the editor and the pages of the
 * other screens.
 */
public class BaseFragment extends Fragment {

    /**
     * Distance in px from which a sliding panel enters and to which it leaves: the height of the
     * screen, so the panel starts and ends fully out of sight.
     */
    protected float getPopupOffset() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Takes this fragment out of its fragment manager. Does nothing when it is not added.
     */
    protected void removeSelf() {
        if (!isAdded()) {
            return;
        }
        FragmentManager manager = getParentFragmentManager();
        manager.beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
