package com.pribelio.app.ui.adapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * What a drag-to-reorder touch callback tells a list adapter: a drag starts, an item is picked
 * up, moves one step, and the whole move ends.
 */
public interface ItemTouchAdapter {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

    /**
     * position is -1 when the drag ends with nothing picked up.
     */
    void onItemSelected(int position);

    void onItemMove(int fromPosition, int toPosition);

    /**
     * fromPosition is where the drag started and toPosition where the item was dropped.
     */
    void onItemMoveFinished(int fromPosition, int toPosition);
}
