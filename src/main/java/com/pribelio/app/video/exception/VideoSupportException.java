package com.pribelio.app.video.exception;

/**
 * The video's format or codec is not supported.
 */
public class VideoSupportException extends Exception {

    public VideoSupportException(String message) {
        super(message);
    }
}
