/*
 * Lists video themes in a RecyclerView with one selected position. Tapping a row's icon moves the
 * selection, redraws the old and new rows, and passes the tapped row view and its position to the
 * listener. Rows reuse the filter item layout and show an icon, name and pro label, plus an
 * outline when selected.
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

import unnamed.OnThemeSelectedListener;
import unnamed.VideoSettings;

public class VideoThemesAdapter extends RecyclerView.Adapter<VideoThemesAdapter.VideoThemeViewHolder> {

    /**
     * Starts at 0, so the first theme appears selected until a tap changes it.
     */
    private int selectedPosition = 0;
    private List<VideoSettings> items;
    private OnThemeSelectedListener listener;

    public VideoThemesAdapter(List<VideoSettings> items, OnThemeSelectedListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public VideoThemeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Same item layout as the filter list; the strength label in it is never set here.
        return createViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_videofilter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VideoThemeViewHolder holder, int position) {
        holder.bind(items.get(position), selectedPosition == position);
    }

    private VideoThemeViewHolder createViewHolder(final View itemView) {
        final VideoThemeViewHolder holder = new VideoThemeViewHolder(itemView);
        // Bound once per holder, so the position is read on each tap, since the holder can be
        // rebound to other rows.
        holder.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                // Taps on a row being removed or during a pending adapter update are dropped.
                if (position == RecyclerView.NO_POSITION) return;
                int prev = selectedPosition;
                // Unlike the filter list, this does not single out a repeat tap on the selected
                // row; the listener is called again with the same position.
                selectedPosition = position;

                notifyItemChanged(prev);
                notifyItemChanged(selectedPosition);

                listener.onThemeSelected(holder.itemView, selectedPosition);
            }
        });
        return holder;
    }

    static class VideoThemeViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.filter_item_icon_image_view) ImageView itemIconImageView;
        @BindView(R.id.filter_item_outline_image_view) ImageView itemOutlineImageView;
        @BindView(R.id.filter_item_title_text_view) TextView itemNameTextView;
        @BindView(R.id.filter_item_pro_label_view) View itemProLabelView;

        VideoThemeViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        void bind(VideoSettings item, boolean isSelected) {
            itemIconImageView.setImageResource(item.getIconResId());
            // A different outline drawable marks the selected theme, and resource 0 clears it on
            // other rows.
            itemOutlineImageView.setImageResource(isSelected ? R.drawable.video_clip_outline : 0);
            itemProLabelView.setVisibility(item.isPro() ? View.VISIBLE : View.INVISIBLE);
            itemNameTextView.setText(item.getName());
        }

        ImageView getIconView() {
            return itemIconImageView;
        }
    }
}
