package com.pribelio.app.exception;

/**
 * The audio file's format can not be decoded (for example into a waveform).
 */
public class UnsupportedAudioFileFormatException extends Exception {

    public UnsupportedAudioFileFormatException(String message) {
        super(message);
    }
}
