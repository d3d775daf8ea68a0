package unnamed;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pribelio.app.ui.adapter.ItemTouchAdapter;

/**
 * Drag-to-reorder of the editor's clip strip. Only the selected clip can be dragged (a long press
 * picks it up), sideways; each step is passed to the adapter as a move, and the drop reports the
 * whole move from where the drag started to where the clip was dropped. Clips cannot be swiped.
 */
public class ClipsTouchCallback extends ItemTouchHelper.Callback {
    private final ItemTouchAdapter adapter;
    /** Position of the clip that may be dragged, -1 for none. */
    private int selectedPosition = -1;
    private int dragFrom = -1;
    private int dragTo = -1;

    public ClipsTouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Marks the clip that may be dragged; -1 after a deselection, so no clip can be dragged.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (selectedPosition < 0 || viewHolder.getAdapterPosition() != selectedPosition) {
            return makeMovementFlags(0, 0);
        }
        return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    /**
     * Moves the dragged clip each time it passes another item.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
            return false;
        }
        adapter.onItemMove(from, to);
        dragTo = to;
        return true;
    }

    /**
     * A pick-up selects the clip; the drop ends the move, or reports -1 when nothing was picked up.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            dragFrom = viewHolder.getAdapterPosition();
            dragTo = dragFrom;
            adapter.onItemSelected(dragFrom);
        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            if (dragFrom == -1) {
                adapter.onItemSelected(-1);
            } else if (dragFrom != dragTo) {
                adapter.onItemMoveFinished(dragFrom, dragTo);
            }
            dragFrom = -1;
            dragTo = -1;
        }
    }

    /**
     * Never called: getMovementFlags gives no swipe directions.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        throw new UnsupportedOperationException("Clips cannot be swiped");
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }
}
