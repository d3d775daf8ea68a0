package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time and date texts of the UI, and the clock that the animated filters read.
 * All times are in milliseconds; negative times are shown as 0.
 */
public final class TimeFormatter {

    /** The pattern of project dates, as stored and as shown in the title overlays. */
    private static final String DATE_PATTERN = "dd MMM yyyy";

    /** Start of the filters' animation clock, see {@link #reset()} and {@link #currentTime()}. */
    private static volatile long clockStart = System.currentTimeMillis();

    private TimeFormatter() {
    }

    /** A clock time for the player: "m:ss", or "h:mm:ss" from an hour on. 65000 gives "1:05". */
    public static String formatTime(long timeMs) {
        long totalSeconds = Math.max(0, timeMs) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /** A precise time for trim and timeline captions: "m:ss.t" (tenths). 4500 gives "0:04.5". */
    public static String formatMillis(long timeMs) {
        long ms = Math.max(0, timeMs);
        long minutes = ms / 60000;
        long seconds = (ms / 1000) % 60;
        long tenths = (ms / 100) % 10;
        return String.format(Locale.US, "%d:%02d.%d", minutes, seconds, tenths);
    }

    /** A length: "2.5s" under a minute, else like {@link #formatTime(long)}. */
    public static String formatDuration(long durationMs) {
        long ms = Math.max(0, durationMs);
        if (ms < 60000) {
            return String.format(Locale.US, "%.1fs", ms / 1000f);
        }
        return formatTime(ms);
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
    }

    /** The date of a time in milliseconds, as {@link #formatDate(Date)} writes it. */
    public static String formatDate(long timeMs) {
        return formatDate(new Date(timeMs));
    }

    /** Reads a date written by {@link #formatDate(Date)}. */
    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(text);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** Restarts the animation clock. */
    public static void reset() {
        clockStart = System.currentTimeMillis();
    }

    /** Milliseconds since the animation clock was last {@link #reset()}. */
    public static long currentTime() {
        return System.currentTimeMillis() - clockStart;
    }
}
