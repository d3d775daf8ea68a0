package com.pribelio.app.exception;

/**
 * The project can not be used (empty or corrupted); the message is shown to the user.
 */
public class ProjectException extends Exception {

    public ProjectException(String message) {
        super(message);
    }
}
