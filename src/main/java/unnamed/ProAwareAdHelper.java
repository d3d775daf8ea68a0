package unnamed;

import android.content.Context;

import com.pribelio.app.VideoshopApp;

/**
 * A banner helper that shows no ads to Pro users.
 */
public class ProAwareAdHelper extends AdHelper {

    public ProAwareAdHelper(Context context) {
        super(context);
    }

    @Override
    protected boolean isAdEnabled() {
        return !ProChecker.isPro(VideoshopApp.from(context).getAppContext());
    }
}
