// Stand-in for Firebase's com.google.firebase.encoders.ObjectEncoder (firebase-encoders).
package com.google.firebase.encoders;

import java.io.IOException;

/**
 * Writes the fields of one object of type T into a context.
 */
public interface ObjectEncoder<T> {
    void encode(T value, ObjectEncoderContext context) throws IOException;
}
