package unnamed;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;

/**
 * Collects the errors the app meets, locally: each one is written to android.util.Log and kept in a
 * bounded in-memory list. The collected text ({@link #getReport()}) is stored with the project's info
 * by the screens that save it, then {@link #clear() cleared}. No network service is involved.
 */
public final class ErrorReporter {

    private static final String TAG = "ErrorReporter";
    /** The oldest entries are dropped past this count. */
    static final int MAX_ENTRIES = 50;

    private static volatile ErrorReporter instance;

    private final Deque<String> entries = new ArrayDeque<>();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        if (instance == null) {
            synchronized (ErrorReporter.class) {
                if (instance == null) {
                    instance = new ErrorReporter();
                }
            }
        }
        return instance;
    }

    /** Reports an error met in {@code source} (usually a class's simple name). */
    public void report(Throwable throwable, String source) {
        Log.e(TAG, "[" + source + "] " + describe(throwable), throwable);
        record(throwable, source);
    }

    /** Records an exception that was handled (the code went on); logged as a warning. */
    public void logException(Throwable throwable, String source) {
        Log.w(TAG, "[" + source + "] " + describe(throwable), throwable);
        record(throwable, source);
    }

    /** Adds an entry to the collected report without logging it again. */
    synchronized void record(Throwable throwable, String source) {
        StringBuilder sb = new StringBuilder();
        sb.append(timestamp(TimeFormatter.now()));
        if (source != null) {
            sb.append(" [").append(source).append(']');
        }
        sb.append(' ').append(describe(throwable));
        if (throwable != null) {
            StackTraceElement[] trace = throwable.getStackTrace();
            if (trace != null && trace.length > 0) {
                sb.append(" at ").append(trace[0]);
            }
        }
        entries.addLast(sb.toString());
        while (entries.size() > MAX_ENTRIES) {
            entries.removeFirst();
        }
    }

    /** The errors collected since the last {@link #clear()}, one a line; empty when there were none. */
    public synchronized String getReport() {
        StringBuilder sb = new StringBuilder();
        for (String entry : entries) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(entry);
        }
        return sb.toString();
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized void clear() {
        entries.clear();
    }

    /** Writes the collected report to the log and starts a new one. */
    public synchronized void flush() {
        if (!entries.isEmpty()) {
            Log.i(TAG, "Collected errors:\n" + getReport());
            entries.clear();
        }
    }

    private static String timestamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static String describe(Throwable throwable) {
        return throwable == null ? "null" : throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
    }
}
