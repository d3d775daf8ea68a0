package com.pribelio.app.exception;

/**
 * The encoder's input surface or its EGL state could not be set up or was lost.
 */
public class SurfaceIllegalStateException extends IllegalStateException {

    public SurfaceIllegalStateException(String message) {
        super(message);
    }
}
