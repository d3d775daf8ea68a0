package unnamed;

import com.pribelio.app.AppContext;

/**
 * Listeners of the editor's session events. The listener for the app's settings writes each event
 * to the log tagged with the user's plan (pro or free); one listener is kept per settings object,
 * so opening the editor again does not add another.
 */
public final class SessionListenerFactory {

    private static AppContext lastSettings;
    private static SessionManager.Listener lastListener;

    private SessionListenerFactory() {
    }

    public static synchronized SessionManager.Listener create(final AppContext appContext) {
        if (appContext == null) {
            return null;
        }
        if (appContext != lastSettings) {
            lastSettings = appContext;
            lastListener = new SessionManager.Listener() {
                @Override
                public void onEvent(String event) {
                    Logger.info("session event: %s [%s]", event, appContext.isProUnlocked() ? "pro" : "free");
                }
            };
        }
        return lastListener;
    }
}
