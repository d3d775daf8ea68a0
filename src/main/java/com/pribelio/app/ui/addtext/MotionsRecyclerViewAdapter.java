package com.pribelio.app.ui.addtext;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.AppContext;

import java.util.List;

import unnamed.DensityUtil;
import unnamed.ItemClickListener;
import unnamed.ProChecker;

/**
 * The subtitle motions as a row of square buttons; the selected motion is outlined. Motions other
 * than none are a pro feature: until pro is unlocked they are shown dimmed (they can still be picked
 * and tried; Done then asks for the upgrade). A tap selects the motion and tells the listener its
 * position.
 */
public class MotionsRecyclerViewAdapter extends RecyclerView.Adapter<MotionsRecyclerViewAdapter.MotionViewHolder> {
    private final List<AnimationType> items;
    private final ItemClickListener listener;
    private final AppContext appContext;
    private int selectedMotion;

    /**
     * selectedMotion is the stored value of the motion shown as selected, see AnimationType;
     * appContext tells whether pro is unlocked.
     */
    public MotionsRecyclerViewAdapter(List<AnimationType> items, ItemClickListener listener, int selectedMotion, AppContext appContext) {
        this.items = items;
        this.listener = listener;
        this.selectedMotion = selectedMotion;
        this.appContext = appContext;
    }

    /**
     * The stored value of the motion at position.
     */
    public int getAnimationTypeAt(int position) {
        return items.get(position).getValue();
    }

    /**
     * The position of the motion with this stored value, or 0 (no motion) when it is not listed.
     */
    public int getPositionOf(int animationType) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getValue() == animationType) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public MotionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int size = (int) parent.getResources().getDimension(R.dimen.subtitle_motion_item_size);
        int margin = DensityUtil.dpToPx(4.0F);
        TextView label = new TextView(parent.getContext());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);
        label.setLayoutParams(params);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        final MotionViewHolder holder = new MotionViewHolder(label);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                int old = getPositionOf(selectedMotion);
                selectedMotion = getAnimationTypeAt(position);
                notifyItemChanged(old);
                notifyItemChanged(position);
                listener.onItemClick(v, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(MotionViewHolder holder, int position) {
        AnimationType type = items.get(position);
        TextView label = (TextView) holder.itemView;
        if (type == AnimationType.ANIMATION_A) {
            label.setText(label.getContext().getString(R.string.text_motion_none));
        } else {
            label.setText(label.getContext().getString(R.string.text_motion_item, position));
        }
        boolean locked = type != AnimationType.ANIMATION_A && !ProChecker.isPro(appContext);
        label.setAlpha(locked ? 0.5f : 1f);
        boolean selected = type.getValue() == selectedMotion;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(DensityUtil.dpToPx(4.0F));
        background.setColor(Color.DKGRAY);
        background.setStroke(DensityUtil.dpToPx(selected ? 2.0F : 0F), Color.WHITE);
        label.setBackground(background);
        label.setSelected(selected);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class MotionViewHolder extends RecyclerView.ViewHolder {
        MotionViewHolder(View itemView) {
            super(itemView);
        }
    }
}
