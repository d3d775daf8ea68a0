package com.pribelio.app.exception;

/**
 * The video is shorter than a clip may be.
 */
public class VideoShortDurationException extends Exception {

    public VideoShortDurationException() {
        super("The video is too short");
    }
}
