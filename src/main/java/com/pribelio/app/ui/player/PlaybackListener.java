package com.pribelio.app.ui.player;

import com.pribelio.app.video.VideoView;

/**
 * The player as its touch handlers see it: a tap toggles playback, and gestures are measured on
 * the video surface.
 */
public interface PlaybackListener {

    void togglePlayback();

    VideoView getSurfaceView();
}
