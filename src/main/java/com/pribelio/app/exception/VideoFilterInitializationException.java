package com.pribelio.app.exception;

/**
 * A video filter (its GL program or textures) could not be set up.
 */
public class VideoFilterInitializationException extends Exception {

    public VideoFilterInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
