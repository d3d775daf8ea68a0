/*
 * Shows the editor's clip strip: one row per clip plus empty placeholder rows, with selection,
 * drag reordering and click handling. Selection is kept as a position plus a selectionState value,
 * which bindClip uses to choose the action and transition icons. Drag callbacks arrive through
 * ItemTouchAdapter, and moves reorder the clip list in place. Selection, drag starts and finished
 * moves are forwarded to the ClipActionListener, while taps go to the ClipClickListener.
 */
package com.pribelio.app.ui.editvideo;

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
import com.pribelio.app.ui.adapter.ItemTouchAdapter;

import java.util.Collections;
import java.util.List;

import unnamed.ClipClickListener;
import unnamed.TransitionUtil;

public class VideoClipsAdapter extends RecyclerView.Adapter<VideoClipsAdapter.VideoClipViewHolder> implements ItemTouchAdapter {
  public interface ClipActionListener {
    void onItemSelected(int item);
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
    void onItemMoveFinished(int fromPosition, int toPosition);
  }

  /**
   * Size of the list at the last setClips call; rows at or beyond this index are placeholders.
   */
  private int clipCount;
  private int selectedPosition = -1;
  private ClipClickListener clickListener;
  private ClipActionListener clipListener;
  private List<VideoClip> clips;
  private Context context;

  /**
   * 0 when no clip is selected, 1 after a new selection, and 2 when the selected clip is tapped
   * again.
   */
  private int selectionState;

  public VideoClipsAdapter(Context context) {
    this.context = context;
  }

  @Override
  public void onBindViewHolder(VideoClipViewHolder holder, int position) {
    VideoClip videoClip = null;
    // Placeholder rows are bound with a null clip, which bindClip shows as an empty slot.
    if (clips != null && position < clipCount) {
      videoClip = clips.get(position);
    }
    holder.bindClip(videoClip, selectedPosition == position, selectionState, context);
  }

  @Override
  public void onItemMove(int fromPosition, int toPosition) {
    // Moves to or from placeholder rows are ignored, so the clip list is never indexed past its
    // end.
    if (fromPosition >= clipCount || toPosition >= clipCount) {
      return;
    }

    // Adjacent swaps shift every element between the two positions. Moving 1 to 3 swaps (1,2) and
    // then (2,3), so the clip from 1 lands at 3 and the old clips at 2 and 3 move down by one.
    if (fromPosition < toPosition) {
      for (int i = fromPosition; i < toPosition; i++) {
        Collections.swap(clips, i, i + 1);
      }
    } else {
      for (int i = fromPosition; i > toPosition; i--) {
        Collections.swap(clips, i, i - 1);
      }
    }
    notifyItemMoved(fromPosition, toPosition);
  }

  @Deprecated
  public List<VideoClip> getClips() {
    return clips;
  }

  @Override
  public int getItemCount() {
    // At least 5 rows are always shown: 3 clips give 5 rows, 2 of them empty, while 7 clips give 8
    // rows, with one empty row after the last clip.
    return clipCount < 5 ? 5 : clipCount + 1;
  }

  @Override
  public VideoClipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_clip, parent, false));
  }

  @Override
  public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
    if (clipListener != null) {
      clipListener.onStartDrag(viewHolder);
    }
  }

  @Override
  public void onItemSelected(int position) {
    if (clipListener != null) {
      // Positions of -1 and placeholder positions are not forwarded.
      if (position != -1 && position < clipCount) {
        clipListener.onItemSelected(position);
      }
    }
  }

  public int getClipCount() {
    return clipCount;
  }

  public void setSelectedPosition(int position) {
    int oldPosition = selectedPosition;
    selectedPosition = position;
    // A negative position clears the selection (state 0), and any other position is a new
    // selection (state 1). Both the old and the new row are refreshed, so the outline and icons
    // move.
    selectionState = position < 0 ? 0 : 1;

    notifyItemChanged(oldPosition);
    if (position >= 0) {
      notifyItemChanged(position);
    }
  }

  @Override
  public void onItemMoveFinished(int fromPosition, int toPosition) {
    if (clipListener != null) {
      clipListener.onItemMoveFinished(fromPosition, toPosition);
    }
  }

  public void setClickListener(ClipClickListener clickListener) {
    this.clickListener = clickListener;
  }

  public void setClipListener(ClipActionListener clipListener) {
    this.clipListener = clipListener;
  }

  /**
   * Assign clips to the adapter
   * @param clips the clips to show
   * @param selectedPosition of current clip
   */
  public void setClips(List<VideoClip> clips, int selectedPosition) {
    this.clips = clips;
    this.clipCount = clips.size();
    this.selectedPosition = selectedPosition;
  }

  private VideoClipViewHolder createViewHolder(View itemView) {
    VideoClipViewHolder holder = new VideoClipViewHolder(itemView);

    View.OnClickListener clickListener = v -> {
      // Taps on placeholder rows are ignored.
      if (holder.getAdapterPosition() > (getClipCount() - 1)) {
        return;
      }

      int oldPosition = selectedPosition;
      selectedPosition = holder.getAdapterPosition();
      // Tapping the clip that is already selected gives state 2, and any other clip gives state 1;
      // the listener receives both the position and the state.
      selectionState = (oldPosition == selectedPosition) ? 2 : 1;

      notifyItemChanged(oldPosition);
      notifyItemChanged(selectedPosition);

      this.clickListener.onClipClicked(selectedPosition, selectionState);
    };

    holder.clipFrameImageView.setOnClickListener(clickListener);
    holder.transitionLayout.setOnClickListener(clickListener);

    return holder;
  }

  static class VideoClipViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.edit_clip_item_image_view) ImageView clipFrameImageView;
    @BindView(R.id.edit_clip_item_transition_layout) View transitionLayout;
    @BindView(R.id.edit_clip_item_transition_frame_image_view) ImageView transitionImageView;
    @BindView(R.id.edit_clip_item_transition_outline_view) View transitionOutlineView;
    @BindView(R.id.edit_clip_item_rounded_border_image_view) View clipBorderView;
    @BindView(R.id.edit_clip_item_pic_badge_image_view) View picBadgeView;
    @BindView(R.id.edit_clip_item_action_icon_image_view) ImageView actionIconImageView;
    @BindView(R.id.edit_clip_item_outline_view) View clipOutlineView;

    VideoClipViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }

    public void bindClip(VideoClip videoClip, boolean selected, int selectionState, Context context) {
      // Every view is reset first because holders are recycled across clips. Clearing Glide
      // cancels any pending load that could otherwise land in this view after it is rebound.
      clipFrameImageView.setVisibility(View.VISIBLE);

      clipFrameImageView.setAlpha(.6f);
      clipFrameImageView.setRotation(0);
      Glide.with(context).clear(clipFrameImageView);
      clipFrameImageView.setImageBitmap(null);
      clipFrameImageView.setBackgroundResource(R.color.background_toolbar_white);
      transitionLayout.setVisibility(View.INVISIBLE);
      clipBorderView.setVisibility(View.VISIBLE);
      clipOutlineView.setVisibility(View.INVISIBLE);
      actionIconImageView.setVisibility(View.INVISIBLE);
      picBadgeView.setVisibility(videoClip != null && videoClip.isPhoto() ? View.VISIBLE : View.INVISIBLE);

      if (videoClip == null) {
        return;
      }

      if (selected) {
        clipFrameImageView.setAlpha(1f);
        clipOutlineView.setVisibility(videoClip.isTransition() ? View.INVISIBLE : View.VISIBLE);

        // Clips of types 2 and 4, and any selection in state 0, get no action icon. Otherwise
        // photos show the duration icon and other clips the volume icon.
        if (videoClip.getType() == 2 || videoClip.getType() == 4
            || selectionState <= 0) {
          actionIconImageView.setVisibility(View.INVISIBLE);
        } else {
          actionIconImageView.setVisibility(View.VISIBLE);
          actionIconImageView.setImageResource(videoClip.isPhoto() ? R.drawable.edit_video_clip_duration
              : R.drawable.edit_video_clip_volume);
        }
      }

      // Transition rows hide the frame, border, outline and action icon entirely and show only the
      // transition image. That image switches to the duration icon for a selected transition whose
      // state is nonzero.
      if (videoClip.isTransition() || videoClip.isTransitionClip()) {
        transitionLayout.setVisibility(View.VISIBLE);
        transitionOutlineView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        transitionImageView.setImageResource(selected && selectionState > 0 && videoClip.isTransition()
            ? R.drawable.edit_video_transition_duration : TransitionUtil.getTransitionIcon(videoClip));

        transitionImageView.setAlpha(selected ? 1f : 0.6f);
        clipFrameImageView.setVisibility(View.GONE);
        clipOutlineView.setVisibility(View.GONE);
        actionIconImageView.setVisibility(View.GONE);
        clipBorderView.setVisibility(View.GONE);
      } else {
        // Non-transition clips load their key frame centre-cropped on black and rotated by the
        // clip's angle; RGB_565 uses 2 bytes per pixel instead of the 4 used by ARGB_8888.
        VideoFrame keyFrame = videoClip.getKeyFrame();
        if (keyFrame != null) {
          clipFrameImageView.setBackgroundColor(Color.BLACK);
          clipFrameImageView.setRotation(videoClip.getRotateAngle());
          Glide.with(context).load(keyFrame.getFile())
              .format(DecodeFormat.PREFER_RGB_565).centerCrop().into(clipFrameImageView);
        }

      }
    }
  }
}
