/*
 * Lists a palette's colours as round swatches built in code, with a thick white ring around the
 * one at selectedPosition and a thin grey ring around the rest. A tap moves the selection through
 * setSelectedPosition, which rebinds only the old and new rows, and then passes the view and
 * position on to the listener.
 */
package com.pribelio.app.ui.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import unnamed.ColorPalette;
import unnamed.DensityUtil;
import unnamed.ItemClickListener;

/**
 * Round colour swatches of a ColorPalette in a list. The selected swatch gets a white ring; a
 * tap selects the swatch and tells the listener its position.
 */
public class ClipColorsAdapter extends RecyclerView.Adapter<ClipColorsAdapter.ColorViewHolder> {
    private final ColorPalette.ColorAdapter palette;
    private final ItemClickListener listener;
    /**
     * -1 means no swatch is selected. Only setSelectedPosition changes it, whether it is called
     * from outside or by a tap.
     */
    private int selectedPosition = -1;

    public ClipColorsAdapter(ColorPalette.ColorAdapter palette, ItemClickListener listener) {
        this.palette = palette;
        this.listener = listener;
    }

    /**
     * -1 selects nothing.
     */
    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        // Both the old and the new row are rebound so the ring moves, and a negative value on
        // either side is skipped; going from -1 to 3 refreshes row 3 only.
        if (old >= 0) {
            notifyItemChanged(old);
        }
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View swatch = new View(parent.getContext());
        int size = DensityUtil.dpToPx(36.0F);
        int margin = DensityUtil.dpToPx(6.0F);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);
        swatch.setLayoutParams(params);
        final ColorViewHolder holder = new ColorViewHolder(swatch);
        swatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, since rows can move after binding;
                // NO_POSITION means the row has no valid adapter position, so the tap is ignored.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                setSelectedPosition(position);
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        // A fresh drawable is built on every bind, so a recycled view never keeps another row's
        // colour or ring.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(palette.getColor(position));
        if (position == selectedPosition) {
            circle.setStroke(DensityUtil.dpToPx(3.0F), Color.WHITE);
        } else {
            circle.setStroke(DensityUtil.dpToPx(1.0F), Color.GRAY);
        }
        holder.itemView.setBackground(circle);
        holder.itemView.setSelected(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return palette.getColorCount();
    }

    static class ColorViewHolder extends RecyclerView.ViewHolder {
        ColorViewHolder(View itemView) {
            super(itemView);
        }
    }
}
