package com.pribelio.app.camera;

import android.graphics.Bitmap;

/**
 * Receives a still frame of the camera preview, used as the "ghost" overlay that helps line up
 * the next shot.
 */
public interface FrameListener {
    void onGhostFrame(Bitmap ghostFrame);
}
