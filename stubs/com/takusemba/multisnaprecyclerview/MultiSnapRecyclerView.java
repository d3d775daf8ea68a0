// Stand-in for com.takusemba:multisnaprecyclerview's MultiSnapRecyclerView (the served 1.3.3
// extends the old support library's RecyclerView, not androidx). Written from this app's callers:
// a RecyclerView that settles with an item at its start edge and reports that item.
package com.takusemba.multisnaprecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * After every scroll or fling the list settles with an item aligned to its start (left or top)
 * edge, and the OnSnapListener hears that item's adapter position once per change.
 */
public class MultiSnapRecyclerView extends RecyclerView {
    private OnSnapListener snapListener;
    private int lastSnappedPosition = NO_POSITION;
    private final StartSnapHelper snapHelper = new StartSnapHelper();

    public MultiSnapRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public MultiSnapRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiSnapRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        snapHelper.attachToRecyclerView(this);
    }

    public void setOnSnapListener(OnSnapListener snapListener) {
        this.snapListener = snapListener;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || getLayoutManager() == null) {
            return;
        }
        View snapView = snapHelper.findSnapView(getLayoutManager());
        if (snapView == null) {
            return;
        }
        int position = getLayoutManager().getPosition(snapView);
        if (position != lastSnappedPosition) {
            lastSnappedPosition = position;
            if (snapListener != null) {
                snapListener.snapped(position);
            }
        }
    }

    /**
     * Snaps the item whose start is nearest the list's start edge, instead of the centre.
     */
    private static class StartSnapHelper extends LinearSnapHelper {
        private OrientationHelper horizontalHelper;
        private OrientationHelper verticalHelper;

        private OrientationHelper helperFor(LayoutManager layoutManager) {
            if (layoutManager.canScrollHorizontally()) {
                if (horizontalHelper == null || horizontalHelper.getLayoutManager() != layoutManager) {
                    horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
                }
                return horizontalHelper;
            }
            if (verticalHelper == null || verticalHelper.getLayoutManager() != layoutManager) {
                verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
            }
            return verticalHelper;
        }

        @Override
        public int[] calculateDistanceToFinalSnap(@NonNull LayoutManager layoutManager, @NonNull View targetView) {
            int[] out = new int[2];
            OrientationHelper helper = helperFor(layoutManager);
            int distance = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
            if (layoutManager.canScrollHorizontally()) {
                out[0] = distance;
            } else {
                out[1] = distance;
            }
            return out;
        }

        @Override
        public View findSnapView(LayoutManager layoutManager) {
            if (!(layoutManager instanceof LinearLayoutManager) || layoutManager.getChildCount() == 0) {
                return super.findSnapView(layoutManager);
            }
            LinearLayoutManager linear = (LinearLayoutManager) layoutManager;
            // At the end of the list the last item is snapped, since the list cannot scroll further.
            if (linear.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                return layoutManager.findViewByPosition(layoutManager.getItemCount() - 1);
            }
            OrientationHelper helper = helperFor(layoutManager);
            int start = helper.getStartAfterPadding();
            View closest = null;
            int closestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                View child = layoutManager.getChildAt(i);
                int distance = Math.abs(helper.getDecoratedStart(child) - start);
                if (distance < closestDistance) {
                    closestDistance = distance;
                    closest = child;
                }
            }
            return closest;
        }
    }
}
