/*
 * Binds a clip row holder's view fields by looking up each view id in the given root view, and
 * clears them again on unbind. The constructor must run before unbind, and unbind can be called
 * only once.
 */
package com.pribelio.app.ui.editvideo;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.Utils;

public class VideoClipsAdapter$VideoClipViewHolder_ViewBinding implements Unbinder {
  private VideoClipsAdapter.VideoClipViewHolder target;

  /**
   * Each required lookup throws an exception naming the field if the id is absent from source; the
   * typed lookups also cast the view to ImageView.
   */
  public VideoClipsAdapter$VideoClipViewHolder_ViewBinding(VideoClipsAdapter.VideoClipViewHolder target, View source) {
    this.target = target;

    target.clipFrameImageView = Utils.findRequiredViewAsType(source, R.id.edit_clip_item_image_view, "field 'clipFrameImageView'", ImageView.class);
    target.transitionLayout = Utils.findRequiredView(source, R.id.edit_clip_item_transition_layout, "field 'transitionLayout'");
    target.transitionImageView = Utils.findRequiredViewAsType(source, R.id.edit_clip_item_transition_frame_image_view, "field 'transitionImageView'", ImageView.class);
    target.transitionOutlineView = Utils.findRequiredView(source, R.id.edit_clip_item_transition_outline_view, "field 'transitionOutlineView'");
    target.clipBorderView = Utils.findRequiredView(source, R.id.edit_clip_item_rounded_border_image_view, "field 'clipBorderView'");
    target.picBadgeView = Utils.findRequiredView(source, R.id.edit_clip_item_pic_badge_image_view, "field 'picBadgeView'");
    target.actionIconImageView = Utils.findRequiredViewAsType(source, R.id.edit_clip_item_action_icon_image_view, "field 'actionIconImageView'", ImageView.class);
    target.clipOutlineView = Utils.findRequiredView(source, R.id.edit_clip_item_outline_view, "field 'clipOutlineView'");
  }

  @Override
  public void unbind() {
    VideoClipsAdapter.VideoClipViewHolder target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Setting the fields to null drops the holder's references to the bound views.
    target.clipFrameImageView = null;
    target.transitionLayout = null;
    target.transitionImageView = null;
    target.transitionOutlineView = null;
    target.clipBorderView = null;
    target.picBadgeView = null;
    target.actionIconImageView = null;
    target.clipOutlineView = null;
  }
}
