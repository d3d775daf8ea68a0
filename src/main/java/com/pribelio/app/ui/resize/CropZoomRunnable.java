/*
 * Second step of crop setup, posted by CropStartRunnable after the crop view's new layout: it
 * resets zoom when the frame is filled, otherwise restores the saved zoom with scroll and offset
 * converted by the fragment.
 */
package com.pribelio.app.ui.resize;

class CropZoomRunnable implements Runnable {
    private final CropStartRunnable startRunnable;

    CropZoomRunnable(CropStartRunnable startRunnable) {
        this.startRunnable = startRunnable;
    }

    @Override
    public void run() {

        if (startRunnable.fillFrame) {
            startRunnable.fragment.mCropView.resetZoom();
        } else {
            startRunnable.fragment.mCropView.setZoom(startRunnable.zoom,
                    startRunnable.fragment.toScrollPosition(startRunnable.scrollPosition),
                    startRunnable.fragment.toCropOffset(startRunnable.cropOffset));
        }
    }
}
