package unnamed;

import android.content.Context;

import com.pribelio.app.entity.VideoProject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's usage analytics, kept on the device: every event (screens, tool clicks, shares, upgrade
 * prompts) is written to the log, kept in a bounded in-memory list and passed to the registered
 * listeners. Nothing is sent over the network; bug reports are saved as local files.
 */
public final class SessionManager {

    /** Hears every recorded event. */
    public interface Listener {
        void onEvent(String event);
    }

    /** The oldest events are dropped past this count. */
    static final int MAX_EVENTS = 200;

    private static volatile SessionManager instance;

    private final Deque<String> events = new ArrayDeque<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    // ---- events ----

    public void logEvent(String event) {
        record(event);
    }

    /** An event caused on the screen {@code source} (an activity, fragment or view). */
    public void logEvent(Object source, String event) {
        record(event + " @" + sourceName(source));
    }

    /** A screen was shown. */
    public void trackScreen(Object source, String screen) {
        record("Screen: " + screen + " @" + sourceName(source));
    }

    /** A share or save was started to {@code target}, for a project of {@code durationMs}. */
    public void trackShare(String target, long durationMs) {
        record(String.format(Locale.US, "Share: %s (%d ms)", target, durationMs));
    }

    /** The upgrade (Pro) screen was opened from {@code source}; {@code from} names the place, may be empty. */
    public void trackUpgradeOpened(Object source, String from) {
        record("Upgrade opened: " + (from == null || from.isEmpty() ? sourceName(source) : from));
    }

    public void onFirstClipAdded() {
        record("First clip added");
    }

    /** Notes the renderer of the camera preview that the pending session report is about. */
    public void setRenderer(Object renderer) {
        record("Preview renderer: " + (renderer == null ? null : renderer.getClass().getName()));
    }

    /** The recorded events, oldest first. */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    // ---- bug reports ----

    /** Saves a bug report with the user's text and the collected errors; returns the report file's path. */
    public String sendReport(Context context, VideoProject project, String text) {
        return sendReport(context, project, null, text);
    }

    /** Like {@link #sendReport(Context, VideoProject, String)}, naming the prepared project attachment. */
    public String sendReport(Context context, VideoProject project, String attachmentPath, String text) {
        StringBuilder report = new StringBuilder();
        report.append("Report: ").append(text).append('\n');
        report.append("Version: ").append(DensityUtil.getVersionName()).append('\n');
        if (project != null) {
            report.append("Project: ").append(project.getId()).append(" (").append(project.getDuration()).append(" ms)\n");
        }
        if (attachmentPath != null) {
            report.append("Attachment: ").append(attachmentPath).append('\n');
        }
        report.append("Errors:\n").append(ErrorReporter.getInstance().getReport()).append('\n');
        report.append("Events:\n");
        for (String event : getEvents()) {
            report.append(event).append('\n');
        }
        String path = FileUtils.saveCrashReport(report.toString(), "report_" + FileUtils.getTimestamp());
        record("Bug report saved: " + path);
        return path;
    }

    // ----

    private void record(String event) {
        Logger.event(event);
        synchronized (this) {
            events.addLast(event);
            while (events.size() > MAX_EVENTS) {
                events.removeFirst();
            }
        }
        for (Listener listener : listeners) {
            listener.onEvent(event);
        }
    }

    private static String sourceName(Object source) {
        return source == null ? "-" : source.getClass().getSimpleName();
    }
}
