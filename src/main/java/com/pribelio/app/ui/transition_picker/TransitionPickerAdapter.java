/*
 * Adapts a list of transition types into picker rows that each show the type's icon and title.
 * Rows are inflated in onCreateViewHolder and get their listeners once there, and onBindViewHolder
 * only swaps the icon and text for the row's position. A tap on a row reports the holder's current
 * adapter position to the ItemClickListener supplied at construction.
 */
package com.pribelio.app.ui.transition_picker;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.f2bmp4.videoeditor.R;

import java.util.List;

import unnamed.ItemClickListener;
import unnamed.TransitionUtil;

public class TransitionPickerAdapter extends RecyclerView.Adapter<TransitionPickerAdapter.TransitionPickerViewHolder> {
    /**
     * The list is held by reference. The fragment reads the same list to turn a clicked position
     * back into a type.
     */
    private List<TransitionUtil.Type> items;
    private ItemClickListener listener;

    TransitionPickerAdapter(List<TransitionUtil.Type> items, ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(TransitionPickerViewHolder holder, int position) {
        TransitionUtil.Type item = items.get(position);
        holder.bind(item);
    }

    @Override
    public TransitionPickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_transition_picker_item, parent, false);

        return createViewHolder(view);
    }

    /**
     * Listeners are attached once per holder, not in onBindViewHolder. They read the position at
     * click time through getAdapterPosition, so a recycled or moved row still reports its current
     * position.
     */
    private TransitionPickerViewHolder createViewHolder(View view) {
        final TransitionPickerViewHolder holder = new TransitionPickerViewHolder(view);
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                // NO_POSITION is returned when the holder has been removed or the data is being
                // updated, and such clicks are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(holder.itemView, position);
                }
            }
        });
        // Forward touches on the image to the item layout so it shows its pressed state
        holder.itemImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                holder.itemLayout.onTouchEvent(event);
                // Returning false leaves the event unconsumed, so the image view still gets its
                // normal touch handling.
                return false;
            }
        });

        return holder;
    }

    static class TransitionPickerViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.transition_picker_item_layout)
        View itemLayout;
        @BindView(R.id.transition_picker_item_image_view)
        ImageView itemImageView;
        @BindView(R.id.transition_picker_item_text_view)
        TextView itemTextView;

        TransitionPickerViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * This runs on every rebind, so both the icon and the title are set each time to overwrite
         * a recycled row's old content.
         */
        void bind(TransitionUtil.Type transition) {
            itemImageView.setImageResource(transition.getIconResId());
            itemTextView.setText(transition.getTitleRes());
        }
    }
}
