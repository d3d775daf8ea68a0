/*
 * A horizontal thumbnail list whose right-side fill also sets the scroll limit. It appends adapter
 * views until they reach past the view's width. The first item's measured width, reduced by half
 * the in-countable width and multiplied by the item count, becomes the maximum scroll X, clamped
 * at zero.
 */
package com.pribelio.app.ui.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pribelio.app.ui.widget.HorizontalListView;

public class ThumbnailHorizontalListView extends HorizontalListView {

    public ThumbnailHorizontalListView(Context context) {
        super(context);
    }

    public ThumbnailHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void fillListRight(int dx, int left) {

        // The loop stops when the children reach past the right edge or the adapter has no more
        // items, whichever comes first.
        while (dx + left < getWidth() && getRightViewIndex() < getAdapter().getCount()) {
            // A view from the removed-view queue is reused as the convert view; poll gives null
            // when the queue is empty, so the adapter then inflates a new one.
            View child = getAdapter().getView(getRightViewIndex(), getRemovedViewQueue().poll(), this);
            addAndMeasureChild(child, -1);
            dx += child.getMeasuredWidth();

            if (getRightViewIndex() == 0) {
                // For example, with a child width of 100, an in-countable width of 40 (halved by
                // integer division to 20) and 10 items, max X is (100 - 20) * 10 = 800.
                setMaxX((child.getMeasuredWidth() - getInCountableWidth() / 2) * getAdapter().getCount());
            }

            // The value turns negative when half the in-countable width exceeds the child width,
            // so it is clamped to 0.
            if (getMaxX() < 0) {
                setMaxX(0);
            }
            setRightViewIndex(getRightViewIndex() + 1);
        }

    }
}
