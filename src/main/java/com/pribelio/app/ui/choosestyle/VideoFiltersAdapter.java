/*
 * Lists video filters in a RecyclerView and tracks one selected position. A tap on an item's icon
 * moves the selection and redraws the old and new rows. It then tells the listener the position
 * and whether it was a new choice or a repeat tap on the current one. The selected row also shows
 * an outline and its strength as a percentage.
 */
package com.pribelio.app.ui.choosestyle;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.f2bmp4.videoeditor.R;

import java.util.List;

import unnamed.OnFilterSelectedListener;
import unnamed.VideoFilterItem;

public class VideoFiltersAdapter extends RecyclerView.Adapter<VideoFiltersAdapter.VideoFilterViewHolder> {

    // Change types passed to the listener: a new item was selected, or the selected one was tapped again
    private static final int SELECTED = 1;
    private static final int SELECTED_TWICE = 2;

    /**
     * Starts at 0, so the first filter shows as selected before any tap.
     */
    private int selectedPosition = 0;
    private int changeType;
    private List<VideoFilterItem> items;
    private OnFilterSelectedListener listener;

    public VideoFiltersAdapter(List<VideoFilterItem> items, OnFilterSelectedListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public VideoFilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_videofilter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VideoFilterViewHolder holder, int position) {
        holder.bind(items.get(position), selectedPosition == position);
    }

    /**
     * The click listener is attached once per holder, not in onBindViewHolder, so the row index is
     * read at tap time from getAdapterPosition.
     */
    private VideoFilterViewHolder createViewHolder(final View itemView) {
        final VideoFilterViewHolder holder = new VideoFilterViewHolder(itemView);
        holder.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                // NO_POSITION comes back while the row is being removed or an adapter update is
                // pending, and the tap is then ignored.
                if (position == RecyclerView.NO_POSITION) return;
                int prev = selectedPosition;
                selectedPosition = position;
                // Tapping row 3 while row 3 is selected gives SELECTED_TWICE; tapping row 5 after
                // that gives SELECTED.
                changeType = prev == selectedPosition ? SELECTED_TWICE : SELECTED;

                // Both rows are rebound so the old one loses its outline and strength; when they
                // are the same row, it is notified twice.
                notifyItemChanged(prev);
                notifyItemChanged(selectedPosition);

                listener.onFilterSelected(selectedPosition, changeType);
            }
        });
        return holder;
    }

    static class VideoFilterViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.filter_item_icon_image_view) ImageView itemIconImageView;
        @BindView(R.id.filter_item_outline_image_view) ImageView itemOutlineImageView;
        @BindView(R.id.filter_item_title_text_view) TextView itemNameTextView;
        @BindView(R.id.filter_item_strength_text_view) TextView itemStrengthTextView;
        @BindView(R.id.filter_item_pro_label_view) View itemProLabelView;

        public VideoFilterViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(VideoFilterItem item, boolean isSelected) {
            itemIconImageView.setImageResource(item.getIconResId());
            // Resource 0 clears the image, which removes the outline from unselected rows.
            itemOutlineImageView.setImageResource(isSelected ? R.drawable.video_effect_outline : 0);
            itemProLabelView.setVisibility(item.isPro() ? View.VISIBLE : View.INVISIBLE);
            itemNameTextView.setText(item.getName());

            // A strength of -1.0 shows as blank; any other fraction is truncated to a percentage,
            // so 0.5 shows 50.
            if (isSelected)
                itemStrengthTextView.setText(item.getStrength() != -1.0F ? String.valueOf((int)(item.getStrength() * 100)) : "");
            else
                itemStrengthTextView.setText("");
        }

        public ImageView getIconView() {
            return itemIconImageView;
        }
    }

}
