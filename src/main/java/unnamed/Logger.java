package unnamed;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The app's local log. Every message goes to android.util.Log under one tag; nothing leaves the device.
 * Messages given with arguments are formatted with {@link String#format}; a message without arguments
 * is written as it is, so a stray '%' in it does no harm.
 */
public final class Logger {

    public static final String TAG = "VideoEditor";

    private Logger() {
    }

    /** Formats {@code message} with {@code args} when there are any; falls back to the raw text on a bad pattern. */
    static String format(String message, Object... args) {
        if (message == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(Locale.US, message, args);
        } catch (IllegalFormatException e) {
            StringBuilder sb = new StringBuilder(message);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }

    // ---- plain messages ----

    public static void verbose(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void warn(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void error(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    // ---- user actions and screens ----

    /** A user action or a notable state change. */
    public static void event(String message, Object... args) {
        Log.i(TAG, "EVENT " + format(message, args));
    }

    /** A screen (page) that was opened. */
    public static void logScreen(String screen) {
        Log.i(TAG, "SCREEN " + format(screen));
    }

    // ---- throwables ----

    public static void log(Throwable throwable) {
        Log.d(TAG, describe(throwable), throwable);
    }

    public static void trace(Throwable throwable) {
        Log.v(TAG, describe(throwable), throwable);
    }

    public static void warnException(Throwable throwable) {
        Log.w(TAG, describe(throwable), throwable);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, describe(throwable), throwable);
    }

    /** Logs the throwable and records it with the {@link ErrorReporter} (kept with the project's info). */
    public static void report(Throwable throwable) {
        Log.e(TAG, describe(throwable), throwable);
        ErrorReporter.getInstance().record(throwable, null);
    }

    private static String describe(Throwable throwable) {
        return throwable == null ? "null" : throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
    }
}
