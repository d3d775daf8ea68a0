// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.util.Assertions (the app called it under the
// obfuscated name util.e, method a(boolean, Object)).
package com.google.android.exoplayer2.util;

/**
 * Argument checks.
 */
public final class Assertions {
    private Assertions() {
    }

    /**
     * Throws IllegalArgumentException, with the message's string form, when expression is false.
     */
    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }
}
