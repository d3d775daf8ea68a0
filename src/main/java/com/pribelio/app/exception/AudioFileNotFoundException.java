package com.pribelio.app.exception;

/**
 * An audio source of the project could not be opened.
 */
public class AudioFileNotFoundException extends Exception {

    public AudioFileNotFoundException(String message) {
        super(message);
    }
}
