/*
 * Shows a horizontal strip of project clips, each wrapped in a SelectableClip, and lets the user
 * toggle which ones to delete by tapping. setClips replaces the list and the cached count; the
 * caller must then notify the adapter. Each click toggles the clip at the holder's current
 * position and rebinds only that row. Regular clips show a key-frame thumbnail loaded with Glide
 * and transitions show an icon; selection is drawn as an overlay in both cases.
 */
package com.pribelio.app.ui.delete_clips;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoFrame;

import java.util.ArrayList;
import java.util.List;

import unnamed.SelectableClip;
import unnamed.TransitionUtil;

public class DeleteClipsAdapter extends RecyclerView.Adapter<DeleteClipsAdapter.DeleteVideoClipViewHolder> {

    private List<SelectableClip> clips = new ArrayList<>();
    /**
     * Cached list size set by setClips. getItemCount and the bounds check in onBindViewHolder use
     * it instead of the list itself.
     */
    private int itemCount;
    private Context context;

    public DeleteClipsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void onBindViewHolder(DeleteVideoClipViewHolder holder, int position) {
        // An out-of-range position binds null, which bind ignores, so the row keeps its previous
        // content.
        holder.bind(clips != null && position < itemCount ? clips.get(position) : null, context);
    }

    @Override
    public DeleteVideoClipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_delete_clip, parent, false);
        return createViewHolder(view);
    }

    public void setClips(List<SelectableClip> clipList) {
        this.clips = clipList;
        // clipList must not be null, since its size is read here.
        this.itemCount = clipList.size();
    }

    private DeleteVideoClipViewHolder createViewHolder(View view) {
        DeleteVideoClipViewHolder holder = new DeleteVideoClipViewHolder(view);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns NO_POSITION while the holder is being removed or
                // before a pending layout runs; the click is dropped then.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                SelectableClip selectableClip = clips.get(position);
                selectableClip.setSelected(!selectableClip.isSelected());

                // Rebinding only this row redraws its overlays for the new selection state.
                notifyItemChanged(position);
            }
        };

        // One listener serves both the thumbnail and the transition area, so a tap on either
        // toggles the same clip.
        holder.clipFrameImageView.setOnClickListener(listener);
        holder.transitionLayout.setOnClickListener(listener);

        return holder;
    }

    static class DeleteVideoClipViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.delete_clip_item_image_view)
        ImageView clipFrameImageView;

        @BindView(R.id.delete_clip_item_transition_layout)
        View transitionLayout;

        @BindView(R.id.delete_clip_item_transition_frame_image_view)
        ImageView transitionImageView;

        @BindView(R.id.delete_clip_item_rounded_border_image_view)
        View clipBorderView;

        @BindView(R.id.delete_clip_item_pic_badge_image_view)
        View picBadgeView;

        @BindView(R.id.delete_clip_item_selected_clip_overlay)
        View selectedClipOverlayView;

        @BindView(R.id.delete_clip_item_selected_transition_overlay)
        View selectedTransitionOverlayView;

        DeleteVideoClipViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(SelectableClip selectableClip, Context context) {
            // With a null wrapper or clip, the views are left as they were.
            if (selectableClip == null || selectableClip.getClip() == null) {
                return;
            }

            VideoClip clip = selectableClip.getClip();

            picBadgeView.setVisibility(clip.isPhoto() ? View.VISIBLE : View.INVISIBLE);

            // For regular clips, the transition views are hidden with INVISIBLE, which keeps their
            // space, and the clip overlay follows the selection.
            if (!clip.isTransition() && !clip.isTransitionClip()) {
                transitionLayout.setVisibility(View.INVISIBLE);
                selectedTransitionOverlayView.setVisibility(View.INVISIBLE);

                selectedClipOverlayView.setVisibility(
                        selectableClip.isSelected() ? View.VISIBLE : View.INVISIBLE);

                clipBorderView.setVisibility(View.VISIBLE);
                clipFrameImageView.setVisibility(View.VISIBLE);
                // This cancels any Glide load still pending for the recycled view and resets
                // rotation and bitmap. Without it, a clip with no key frame could show the
                // previous clip's frame.
                Glide.with(context).clear(clipFrameImageView);
                clipFrameImageView.setRotation(0);
                clipFrameImageView.setImageBitmap(null);
                clipFrameImageView.setBackgroundResource(R.color.background_toolbar_white);

                VideoFrame frame = clip.getKeyFrame();
                if (frame != null) {

                    // The black background and the clip's rotation apply only when there is a
                    // frame to load. RGB_565 decoding uses two bytes per pixel instead of four.
                    clipFrameImageView.setBackgroundColor(Color.BLACK);
                    clipFrameImageView.setRotation(clip.getRotateAngle());

                    Glide.with(context)
                            .load(frame.getFile())
                            .format(DecodeFormat.PREFER_RGB_565)
                            .centerCrop()
                            .into(clipFrameImageView);
                }

            } else {
                // For transitions, the clip views use GONE, which removes them from the layout
                // instead of keeping their space.
                clipFrameImageView.setVisibility(View.GONE);
                clipBorderView.setVisibility(View.GONE);
                selectedClipOverlayView.setVisibility(View.GONE);

                selectedTransitionOverlayView.setVisibility(
                        selectableClip.isSelected() ? View.VISIBLE : View.INVISIBLE);

                transitionLayout.setVisibility(View.VISIBLE);
                // A selected transition shows a fixed drawable in place of its own icon from
                // TransitionUtil.
                transitionImageView.setImageResource(
                        selectableClip.isSelected() ? R.drawable.edit_video_transition_duration :
                                TransitionUtil.getTransitionIcon(clip));
            }
        }
    }
}
