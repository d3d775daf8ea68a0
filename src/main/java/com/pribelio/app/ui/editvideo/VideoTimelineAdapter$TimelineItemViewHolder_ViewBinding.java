/*
 * Binds a timeline row holder's five view fields by looking up ids in the given root view, and
 * clears them on unbind. A second unbind throws because the target is already null.
 */
package com.pribelio.app.ui.editvideo;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;

import com.f2bmp4.videoeditor.R;

import butterknife.internal.Utils;

public class VideoTimelineAdapter$TimelineItemViewHolder_ViewBinding implements Unbinder {
  private VideoTimelineAdapter.TimelineItemViewHolder target;

  public VideoTimelineAdapter$TimelineItemViewHolder_ViewBinding(VideoTimelineAdapter.TimelineItemViewHolder target,
      View source) {
    this.target = target;

    // Each required lookup throws an exception naming the field when the id is missing from
    // source.
    target.image = Utils.findRequiredViewAsType(source, R.id.ivVideoFrame, "field 'image'", ImageView.class);
    target.leftDivider = Utils.findRequiredView(source, R.id.ivClipDividerLeft, "field 'leftDivider'");
    target.leftSpaceDivider = Utils.findRequiredView(source, R.id.ivClipDividerLeftSpace, "field 'leftSpaceDivider'");
    target.rightDivider = Utils.findRequiredView(source, R.id.ivClipDividerRight, "field 'rightDivider'");
    target.rightSpaceDivider = Utils.findRequiredView(source, R.id.ivClipDividerRigthSpace, "field 'rightSpaceDivider'");
  }

  @Override
  public void unbind() {
    VideoTimelineAdapter.TimelineItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.leftDivider = null;
    target.leftSpaceDivider = null;
    target.rightDivider = null;
    target.rightSpaceDivider = null;
  }
}
