package com.pribelio.app.ui.editvideo;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import unnamed.ViewBinder;

/**
 * Assigns each bound field of a timeline holder from the item view and clears them again on
 * unbind.
 */
public class VideoTimelineAdapter$TimelineItemViewHolder_ViewBinding implements Unbinder {
  private VideoTimelineAdapter.TimelineItemViewHolder target;

  public VideoTimelineAdapter$TimelineItemViewHolder_ViewBinding(VideoTimelineAdapter.TimelineItemViewHolder target,
      View source) {
    this.target = target;

    target.image = ViewBinder.findRequiredViewAsType(source, R.id.ivVideoFrame, "field 'image'", ImageView.class);
    target.leftDivider = ViewBinder.findRequiredView(source, R.id.ivClipDividerLeft, "field 'leftDivider'");
    target.leftSpaceDivider = ViewBinder.findRequiredView(source, R.id.ivClipDividerLeftSpace, "field 'leftSpaceDivider'");
    target.rightDivider = ViewBinder.findRequiredView(source, R.id.ivClipDividerRight, "field 'rightDivider'");
    // The id is spelled "Rigth" here, and it must match the layout id exactly as written.
    target.rightSpaceDivider = ViewBinder.findRequiredView(source, R.id.ivClipDividerRigthSpace, "field 'rightSpaceDivider'");
  }

  @Override
  public void unbind() {
    VideoTimelineAdapter.TimelineItemViewHolder target = this.target;
    // Unbinding works once. A second call throws because target is already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the holder's references to the item views.
    target.image = null;
    target.leftDivider = null;
    target.leftSpaceDivider = null;
    target.rightDivider = null;
    target.rightSpaceDivider = null;
  }
}
