/*
 * Connects a delete-clips view holder's fields to views found by id inside its item layout, and
 * clears them again. The constructor looks each view up once. unbind nulls every field and may run
 * only once; a second call throws.
 */
package com.pribelio.app.ui.delete_clips;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.Utils;

public class DeleteClipsAdapter$DeleteVideoClipViewHolder_ViewBinding implements Unbinder {
  private DeleteClipsAdapter.DeleteVideoClipViewHolder target;

  public DeleteClipsAdapter$DeleteVideoClipViewHolder_ViewBinding(DeleteClipsAdapter.DeleteVideoClipViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws an IllegalStateException naming the quoted field if the id is
    // missing or the view has another type. A layout change therefore fails here at bind time
    // instead of later.
    target.clipFrameImageView = Utils.findRequiredViewAsType(source, R.id.delete_clip_item_image_view, "field 'clipFrameImageView'", ImageView.class);
    target.transitionLayout = Utils.findRequiredView(source, R.id.delete_clip_item_transition_layout, "field 'transitionLayout'");
    target.transitionImageView = Utils.findRequiredViewAsType(source, R.id.delete_clip_item_transition_frame_image_view, "field 'transitionImageView'", ImageView.class);
    target.clipBorderView = Utils.findRequiredView(source, R.id.delete_clip_item_rounded_border_image_view, "field 'clipBorderView'");
    target.picBadgeView = Utils.findRequiredView(source, R.id.delete_clip_item_pic_badge_image_view, "field 'picBadgeView'");
    target.selectedClipOverlayView = Utils.findRequiredView(source, R.id.delete_clip_item_selected_clip_overlay, "field 'selectedClipOverlayView'");
    target.selectedTransitionOverlayView = Utils.findRequiredView(source, R.id.delete_clip_item_selected_transition_overlay, "field 'selectedTransitionOverlayView'");
  }

  @Override
  public void unbind() {
    DeleteClipsAdapter.DeleteVideoClipViewHolder target = this.target;
    // Clearing target first makes a second unbind fail fast instead of silently nulling the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the holder's references to the item views once the binding is
    // released.
    target.clipFrameImageView = null;
    target.transitionLayout = null;
    target.transitionImageView = null;
    target.clipBorderView = null;
    target.picBadgeView = null;
    target.selectedClipOverlayView = null;
    target.selectedTransitionOverlayView = null;
  }
}
