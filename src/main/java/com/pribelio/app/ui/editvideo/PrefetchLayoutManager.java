package com.pribelio.app.ui.editvideo;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager that lays out one screen of items ahead on each side of the visible ones,
 * so that the neighbouring toolbar blocks are ready before a swipe brings them into view.
 */
public class PrefetchLayoutManager extends LinearLayoutManager {

    public PrefetchLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    protected void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace) {
        int page = getOrientation() == HORIZONTAL
                ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        extraLayoutSpace[0] = page;
        extraLayoutSpace[1] = page;
    }
}
