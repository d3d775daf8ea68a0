/*
 * Static calls pass straight to the matching static methods of EventLoggerImpl. Each instance
 * wraps one EventLoggerImpl and forwards flush and logEvent to it. FlushMode lists the two values
 * getFlushBehavior can return, and getSdkVersion reads SdkInfo rather than the logger.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.AccessToken;

/**
 * Facade that forwards event logging calls to {@link EventLoggerImpl}.
 */
public class EventLogger {

    public static enum FlushMode {
        AUTO,
        EXPLICIT_ONLY
    }

    private EventLoggerImpl loggerImpl;

    /**
     * The constructor is private, so newLogger is the only way to get an instance from outside
     * this class.
     */
    private EventLogger(Context context, String applicationId, AccessToken accessToken) {
        loggerImpl = new EventLoggerImpl(context, applicationId, accessToken);
    }

    public static String getAnonymousId(Context context) {
        return EventLoggerImpl.getAnonymousId(context);
    }

    public static void initialize(Application application, String applicationId) {
        EventLoggerImpl.initialize(application, applicationId);
    }

    public static void activateApp(Context context, String applicationId) {
        EventLoggerImpl.activateApp(context, applicationId);
    }

    public static void setUserId(String userID) {
        EventLoggerImpl.setUserId(userID);
    }

    public static FlushMode getFlushBehavior() {
        return EventLoggerImpl.getFlushBehavior();
    }

    public static EventLogger newLogger(Context context) {
        // Passes null for both the application id and the access token, and leaves any handling of
        // them to EventLoggerImpl.
        return new EventLogger(context, null, null);
    }

    public static String getSdkVersion() {
        return SdkInfo.getSdkVersion();
    }

    public static void flushAll() {
        EventLoggerImpl.flushAll();
    }

    public void flush() {
        loggerImpl.flush();
    }

    public void logEvent(String eventName, Bundle params) {
        loggerImpl.logEvent(eventName, params);
    }
}
