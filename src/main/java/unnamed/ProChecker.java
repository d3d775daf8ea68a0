package unnamed;

import com.pribelio.app.AppContext;

/**
 * Whether the user has Pro. The state is kept in {@link AppContext} and is set only by a completed
 * purchase.
 */
public final class ProChecker {

    private ProChecker() {
    }

    /**
     * True when a purchase has unlocked Pro; false without settings.
     */
    public static boolean isPro(AppContext appContext) {
        return appContext != null && appContext.isProUnlocked();
    }
}
