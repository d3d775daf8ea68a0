// Stand-in for Firebase's com.google.firebase.encoders.DataEncoder (firebase-encoders; the app named it by its
// obfuscated name com.google.firebase.encoders.a). The app's DataEncoderBuilder makes the implementation.
package com.google.firebase.encoders;

/**
 * Turns an object, through the encoders registered for its class, into text.
 */
public interface DataEncoder {
    String encode(Object value);
}
