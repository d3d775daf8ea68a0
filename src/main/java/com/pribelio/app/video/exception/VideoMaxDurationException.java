package com.pribelio.app.video.exception;

/**
 * The video is longer than a clip may be.
 */
public class VideoMaxDurationException extends Exception {

    public VideoMaxDurationException() {
        super("The video is too long");
    }
}
