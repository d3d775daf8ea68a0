// Stand-in for Firebase's com.google.firebase.encoders.ObjectEncoderContext (firebase-encoders).
package com.google.firebase.encoders;

import java.io.IOException;

/**
 * Receives the named fields of the object being encoded.
 */
public interface ObjectEncoderContext {
    /**
     * Adds a field. The value may be a string, number, boolean, enum, byte array, collection,
     * null, or an object of a class that has an encoder.
     */
    ObjectEncoderContext add(String name, Object value) throws IOException;
}
