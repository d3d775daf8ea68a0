package unnamed;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * A {@link Task} run for an activity. When keepAlive() is true, the activity's screen is kept on
 * while the work runs, so a long load is not cut short by the screen going off.
 */
public abstract class BackgroundTask<T> extends Task<T> {

    private final Activity activity;

    protected BackgroundTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Whether the screen stays on while the work runs.
     */
    public boolean keepAlive() {
        return false;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (keepAlive()) {
            setKeepScreenOn(true);
        }
    }

    /**
     * Lets the screen go off again. Subclasses that override it call super first.
     */
    @Override
    public void onPostExecute(T result) {
        super.onPostExecute(result);
        if (keepAlive()) {
            setKeepScreenOn(false);
        }
    }

    @Override
    public void onError(Exception error) {
        super.onError(error);
        if (keepAlive()) {
            setKeepScreenOn(false);
        }
    }

    private void setKeepScreenOn(boolean on) {
        Window window = activity != null ? activity.getWindow() : null;
        if (window == null) {
            return;
        }
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
