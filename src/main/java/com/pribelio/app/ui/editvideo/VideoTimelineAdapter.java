/*
 * Shows one timeline row per video frame, with dividers marking where clips begin and end and
 * extra margins on the first and last rows. setFrames stores the list and the count that
 * getItemCount reports. onBindViewHolder clears the image and passes each frame to bindFrame,
 * which picks a transition colour, the frame's own picture or a cached thumbnail, and then sets
 * the dividers and margins. New start and end margins apply only to rows bound after they are set.
 */
package com.pribelio.app.ui.editvideo;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.entity.VideoFrame;

import java.util.List;

import unnamed.ErrorReporter;
import unnamed.Logger;
import unnamed.ThumbnailCache;
import unnamed.TransitionUtil;

/**
 * Adapter showing the frames of the video clips on the timeline
 */
public class VideoTimelineAdapter extends RecyclerView.Adapter<VideoTimelineAdapter.TimelineItemViewHolder> {
  private List<VideoFrame> frames;
  /**
   * Size cached by setFrames; it is 0 when frames is null, so no row is ever bound against a null
   * list.
   */
  private int frameCount;
  private int startMargin;
  private int endMargin;

  @Override
  public void onBindViewHolder(TimelineItemViewHolder holder, int position) {
    holder.image.setImageBitmap(null);

    // Guards against a position past the list. Any exception while binding is reported and logged,
    // and the row is left without an image.
    if (position < frames.size()) {
      try {
        bindFrame(holder, frames.get(position), position);
      } catch (Exception e) {
        ErrorReporter.getInstance().report(e, VideoTimelineAdapter.class.getSimpleName());
        Logger.log(e);
      }
    }
  }

  //region Public methods

  public void setStartMargin(int startMargin) {
    this.startMargin = startMargin;
  }

  public void setEndMargin(int endMargin) {
    this.endMargin = endMargin;
  }

  /**
   * Returns the number of frames
   */
  @Override
  public int getItemCount() {
    return frameCount;
  }

  /**
   * Inflates the views for the holder and return holder
   */
  @Override
  public TimelineItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The view is inflated with the application context, and the holder is also stored as the
    // view's tag.
    View itemView = LayoutInflater.from(VideoshopApp.getInstance()).inflate(R.layout.adapter_timeline_item, parent, false);
    TimelineItemViewHolder holder = new TimelineItemViewHolder(itemView);
    itemView.setTag(holder);
    return holder;
  }

  //endregion

  //region Public structural methods

  /**
   * Sets the video frames to show
   *
   * @param frames frames to bind
   */
  public void setFrames(List<VideoFrame> frames) {
    this.frames = frames;
    this.frameCount = (frames != null) ? frames.size() : 0;
  }

  /**
   * Binds the frame image, the clip dividers and the margins to the holder
   *
   * @param holder a reference to the viewholder used for this item
   * @param frame  frame to bind
   * @param position position of the frame
   */
  private void bindFrame(TimelineItemViewHolder holder, VideoFrame frame, int position) {
    // A key frame starts a clip, so it gets a left divider; its spacer is hidden on the very first
    // row.
    if (frame.isKeyFrame()) {
      holder.leftDivider.setVisibility(View.VISIBLE);
      holder.leftSpaceDivider.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
    } else {
      holder.leftDivider.setVisibility(View.INVISIBLE);
      holder.leftSpaceDivider.setVisibility(View.GONE);
    }

    // The last frame of a clip gets a right divider, plus a spacer unless it is the final row.
    if (frame.isLastInClip()) {
      holder.rightDivider.setVisibility(View.VISIBLE);
      holder.rightSpaceDivider.setVisibility(position < frames.size() - 1 ?
          View.VISIBLE : View.GONE);
    } else {
      holder.rightDivider.setVisibility(View.INVISIBLE);
      holder.rightSpaceDivider.setVisibility(View.GONE);
    }

    // Clip bounds, rotation and background are reset because a recycled holder may still carry
    // those of a rotated frame.
    holder.image.setClipBounds(null);
    holder.image.setRotation(0);
    holder.image.setBackgroundResource(R.color.background_grey);
    if (frame.isTransition() || frame.getVideoClip().isTransitionClip()) {
      holder.image.setImageResource(android.R.color.transparent);
      holder.image.setBackgroundColor(TransitionUtil.getColor(frame.getVideoClip()));
    } else if (frame.getPicture() != null) {
      setRotatedBitmap(holder.image, frame.getPicture(), frame.getVideoClip().getRotateAngle());
    } else {
      // Without an in-memory picture, the thumbnail is looked up by the frame's file; on a cache
      // miss the row stays blank.
      Bitmap thumbnail = ThumbnailCache.getInstance().get(frame.getFile());
      if (thumbnail != null) {
        setRotatedBitmap(holder.image, thumbnail, frame.getVideoClip().getRotateAngle());
      } else {
        holder.image.setImageBitmap(null);
      }
    }

    ViewGroup.LayoutParams params = holder.image.getLayoutParams();
    FrameLayout.LayoutParams fParams = (FrameLayout.LayoutParams) params;
    // A single row takes both margins. Otherwise the first row takes the start margin, the last
    // row the end margin, and middle rows none.
    if (getItemCount() == 1) {
      fParams.leftMargin = startMargin;
      fParams.rightMargin = endMargin;
    } else if (position == 0) {
      fParams.leftMargin  = startMargin;
      fParams.rightMargin = 0;
    } else if (position == getItemCount() - 1) {
      fParams.leftMargin  = 0;
      fParams.rightMargin = endMargin;
    } else {
      fParams.leftMargin  = 0;
      fParams.rightMargin = 0;
    }
    // The dividers copy the image margins so they sit at the image edges rather than the row
    // edges.
    holder.image.setLayoutParams(fParams);
    ((FrameLayout.LayoutParams) holder.leftDivider.getLayoutParams()).leftMargin = fParams.leftMargin;
    ((FrameLayout.LayoutParams) holder.rightDivider.getLayoutParams()).rightMargin = fParams.rightMargin;
  }

  private void setRotatedBitmap(ImageView photo, Bitmap storedPic, int rotateAngle) {
    photo.setImageBitmap(storedPic);

    photo.setRotation(rotateAngle);
    // A quarter turn swaps the image's apparent width and height, so the image is clipped to a
    // centred w-by-w square. For example, w=100 and h=160 give a top of (160-100)/2 = 30 and a
    // bottom of 130. This relies on the layout params holding pixel sizes.
    if (photo.getRotation() == 90 || photo.getRotation() == 270) {
      int w = photo.getLayoutParams().width;
      int h = photo.getLayoutParams().height;

      photo.setClipBounds(new Rect(0,
          (h - w) / 2,
          w,
          (h - ((h - w) / 2))));

    }
  }

  //endregion

  /**
   * Holds the frame image and the clip divider views of a timeline item
   */
  static class TimelineItemViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.ivVideoFrame) ImageView image;
    @BindView(R.id.ivClipDividerLeft) View leftDivider;
    @BindView(R.id.ivClipDividerLeftSpace) View leftSpaceDivider;
    @BindView(R.id.ivClipDividerRight) View rightDivider;
    @BindView(R.id.ivClipDividerRigthSpace) View rightSpaceDivider;

    TimelineItemViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }
}
