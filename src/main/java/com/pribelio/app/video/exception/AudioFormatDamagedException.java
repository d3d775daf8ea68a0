package com.pribelio.app.video.exception;

/**
 * The audio track of a video can not be read.
 */
public class AudioFormatDamagedException extends Exception {

    public AudioFormatDamagedException(String message) {
        super(message);
    }
}
