/*
 * Provides static helpers that open the app's screens, each by starting an intent built by the
 * target activity's createIntent. Every helper returns without doing anything when given a null
 * context or activity. rateApp is the only one that tries two targets in turn. openSaveVideo is
 * the only one that goes through BaseActivity.launch instead of startActivity.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pribelio.app.ui.activity.BaseActivity;
import com.pribelio.app.ui.activity.PlayVideoActivity;
import com.pribelio.app.ui.activity.TermsAndConditionsActivity;
import com.pribelio.app.ui.activity.TermsOfUseActivity;
import com.pribelio.app.ui.choosestyle.ChooseStyleActivity;
import com.pribelio.app.ui.editvideo.EditVideoActivity;
import com.pribelio.app.ui.privacypolicy.PrivacyPolicyActivity;
import com.pribelio.app.ui.promo.PromoActivity;
import com.pribelio.app.ui.save.SaveVideoActivity;

public class Navigator {

    public static void openEditVideo(Context context, int projectId, boolean forEditing) {
        if (context == null) {
            return;
        }
        context.startActivity(EditVideoActivity.createIntent(context, projectId, forEditing));
    }

    public static void rateApp(Context context) {
        if (context == null) {
            return;
        }

        // The app's own package name identifies its listing in both the store link and the web
        // link.
        final String appPackageName = context.getPackageName();
        try {
            // The store app's URI scheme is tried first. If no activity can handle it, the catch
            // below falls back to the equivalent web page.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            // This second launch sits outside the try, so an exception thrown here reaches the
            // caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public static void openPlayVideo(Context context) {
        if (context == null) {
            return;
        }
        context.startActivity(PlayVideoActivity.createIntent(context));
    }

    public static void openPrivacyPolicy(Context context) {
        if (context == null) {
            return;
        }
        context.startActivity(PrivacyPolicyActivity.createIntent(context));
    }

    public static void openTermsAndConditions(Context context) {
        if (context == null) {
            return;
        }
        context.startActivity(TermsAndConditionsActivity.createIntent(context));
    }

    public static void openBlank(Context context) {
        // Delegates entirely to openPro, so it opens the same promo screen, including the null
        // check.
        openPro(context);
    }

    public static void openChooseStyle(Context context) {
        if (context == null) {
            return;
        }
        context.startActivity(ChooseStyleActivity.createIntent(context));
    }

    /**
     * The Pro offer, where Pro can be bought.
     */
    public static void openPro(Context context) {
        if (context == null) {
            return;
        }
        context.startActivity(PromoActivity.createIntent(context));
    }

    /**
     * Takes a BaseActivity rather than a plain Context because the intent is started through that
     * activity's launch method.
     */
    public static void openSaveVideo(BaseActivity activity, int projectId, VideoSettings videoSettings, FilterType defaultFilterType, float defaultFilterStrength) {
        if (activity == null) {
            return;
        }

        activity.launch(SaveVideoActivity.createIntent(activity, projectId, videoSettings, defaultFilterType, defaultFilterStrength));
    }

    public static void openTermsOfUse(Context context, String url, String title) {
        if (context == null) {
            return;
        }
        context.startActivity(TermsOfUseActivity.createIntent(context, url, title));
    }
}
