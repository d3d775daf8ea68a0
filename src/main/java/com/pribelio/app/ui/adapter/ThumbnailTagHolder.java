package com.pribelio.app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pribelio.app.entity.VideoFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for a strip of frame thumbnails. Each item view carries a ThumbnailTag with its
 * adapter position, which the timeline reads to place its markers. With fitToWidth the whole
 * strip fits the list's width; otherwise every thumbnail is a square of the list's height.
 */
public class ThumbnailTagHolder extends BaseAdapter {
    private final Context context;
    private List<VideoFrame> frames = new ArrayList<>();
    private int rotateAngle;
    private boolean fitToWidth = true;

    public ThumbnailTagHolder(Context context) {
        this.context = context;
    }

    /**
     * The list is kept, so pictures filled in later by the frame loader show after
     * notifyDataSetChanged. null counts as no frames.
     */
    public void setFrames(List<VideoFrame> frames) {
        this.frames = frames != null ? frames : new ArrayList<VideoFrame>();
        notifyDataSetChanged();
    }

    /**
     * The clip's rotation in degrees, applied to every thumbnail.
     */
    public void setRotateAngle(int rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public void setFitToWidth(boolean fitToWidth) {
        this.fitToWidth = fitToWidth;
    }

    @Override
    public int getCount() {
        return frames.size();
    }

    @Override
    public VideoFrame getItem(int position) {
        return frames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView instanceof ImageView && convertView.getTag() instanceof ThumbnailTag) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(Color.BLACK);
        }

        int height = parent.getHeight();
        int width = fitToWidth && getCount() > 0 ? (int) Math.ceil(parent.getWidth() / (double) getCount()) : height;
        imageView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        imageView.setRotation(rotateAngle);
        imageView.setTag(new ThumbnailTag(position));

        Bitmap picture = getItem(position).getPicture();
        if (picture != null && !picture.isRecycled()) {
            imageView.setImageBitmap(picture);
        } else {
            imageView.setImageDrawable(null);
        }
        return imageView;
    }

    /**
     * Tag of a thumbnail view: the adapter position it shows.
     */
    public static class ThumbnailTag {
        private final int position;

        public ThumbnailTag(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }
}
