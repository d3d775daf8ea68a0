package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Common set-up of the horizontal tool lists.
 */
public final class RecyclerViewHelper {

    private RecyclerViewHelper() {
    }

    /**
     * touchSlop is RecyclerView.TOUCH_SLOP_DEFAULT (0) or RecyclerView.TOUCH_SLOP_PAGING (1). The
     * paging slop needs a longer move before the list scrolls, so a tap on an item that moves the
     * finger a little still counts as a tap.
     */
    public static void setup(RecyclerView recyclerView, int touchSlop) {
        recyclerView.setScrollingTouchSlop(touchSlop);
    }
}
