/*
 * Logs through Android Log with every tag prefixed by "TransportRuntime.", so a tag of Uploader
 * becomes TransportRuntime.Uploader. The debug and warn variants format the message with
 * String.format first, so the message must be a valid format string for its arguments.
 */
package unnamed;

import android.util.Log;

public final class TransportLogger {
    private static String tag(String tag) {
        return "TransportRuntime." + tag;
    }

    public static void info(String tag, String message) {
        Log.i(tag(tag), message);
    }

    public static void debug(String tag, String message, Object arg1) {
        Log.d(tag(tag), String.format(message, arg1));
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag(tag), message, throwable);
    }

    public static void debugWithArg(String tag, String message, Object... args) {
        Log.d(tag(tag), String.format(message, args));
    }

    public static void warn(String tag, String message, Object arg1) {
        Log.w(tag(tag), String.format(message, arg1));
    }
}
