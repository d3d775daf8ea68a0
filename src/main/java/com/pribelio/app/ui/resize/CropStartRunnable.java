package com.pribelio.app.ui.resize;

import android.view.View;

import unnamed.VideoLayout;

/**
 * Carries the saved crop state across two posts. The fields are package-private because
 * CropZoomRunnable reads them.
 */
class CropStartRunnable implements Runnable {
    final ResizeVideoFragment fragment;
    final boolean fillFrame;
    final VideoLayout.Orientation orientation;
    final float zoom;
    final float scrollPosition;
    final float cropOffset;

    CropStartRunnable(ResizeVideoFragment fragment, boolean fillFrame, VideoLayout.Orientation orientation,
                      float zoom, float scrollPosition, float cropOffset) {

        this.fragment = fragment;
        this.fillFrame = fillFrame;
        this.orientation = orientation;
        this.zoom = zoom;
        this.scrollPosition = scrollPosition;
        this.cropOffset = cropOffset;
    }

    @Override
    public void run() {
        // fillFrame selects the square frame here and a zoom reset in CropZoomRunnable.
        fragment.layoutCropView(fillFrame, orientation);
        if (!fillFrame) {
            // then we put it visible, after layout has been updated.
            fragment.mCropView.setVisibility(View.VISIBLE);
        }
        // the zoom is posted so that it runs after the new layout
        fragment.mRootView.post(new CropZoomRunnable(this));
    }
}
