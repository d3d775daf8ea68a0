package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Hands an exported file to another app with a share intent. The app indices are ShareController's
 * share method codes: 0 Instagram, 1 Facebook, 2 camera roll, 3 YouTube, 4 email, 5 Vimeo,
 * 6 Snapchat, 7 musical.ly, 8 Messenger, 9 GIF. Files go out as content URIs of the app's
 * FileProvider (authority: package name + ".fileprovider").
 */
public final class ShareLauncher {

    private static final String TAG = ShareLauncher.class.getSimpleName();

    static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    private static final String[] PACKAGES = {
            "com.instagram.android",
            "com.facebook.katana",
            null,
            "com.google.android.youtube",
            null,
            "com.vimeo.android.videoapp",
            "com.snapchat.android",
            "com.zhiliaoapp.musically",
            "com.facebook.orca",
            null
    };

    /** App names are brand names and are not translated. */
    private static final String[] LABELS = {
            "Instagram", "Facebook", "Gallery", "YouTube", "Email", "Vimeo", "Snapchat", "musical.ly",
            "Messenger", "GIF"
    };

    private ShareLauncher() {
    }

    /** The package of the app of a share method, or null when it goes to no particular app. */
    public static String getAppPackage(int appIndex) {
        return appIndex >= 0 && appIndex < PACKAGES.length ? PACKAGES[appIndex] : null;
    }

    /** The name of the app of a share method, as shown to the user. */
    public static String getAppLabel(Context context, int appIndex) {
        return appIndex >= 0 && appIndex < LABELS.length ? LABELS[appIndex] : context.getApplicationInfo()
                .loadLabel(context.getPackageManager()).toString();
    }

    public static boolean isInstalled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the app, or its store page when it is not installed. label titles the chooser of the
     * store page.
     */
    public static void launchApp(Activity activity, String label, String packageName) {
        if (packageName == null) {
            return;
        }
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        try {
            if (launch != null) {
                activity.startActivity(launch);
            } else {
                Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                if (store.resolveActivity(activity.getPackageManager()) == null) {
                    store = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                }
                activity.startActivity(Intent.createChooser(store, label));
            }
        } catch (ActivityNotFoundException e) {
            ErrorReporter.getInstance().report(e, TAG);
            Logger.error(e);
        }
    }

    /** A content URI of the app's FileProvider for the file. */
    static Uri getContentUri(Context context, String path) {
        return FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, new File(path));
    }

    static String getMimeType(String path) {
        return path != null && path.toLowerCase().endsWith(".gif") ? "image/gif" : "video/mp4";
    }

    /** A send intent of the file with an optional text, addressed to packageName when it is given. */
    static Intent createSendIntent(Context context, String path, String text, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(path));
        intent.putExtra(Intent.EXTRA_STREAM, getContentUri(context, path));
        if (text != null && text.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Sends the file to the app of a share method; to the app's store page when that app is
     * missing, to a chooser when the method has no app, and to a viewer for the camera roll.
     */
    public static void shareToApp(Activity activity, int appIndex, String path, String description) {
        try {
            if (appIndex == 2) {
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(getContentUri(activity, path), getMimeType(path));
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(view);
                return;
            }
            String packageName = getAppPackage(appIndex);
            if (packageName != null && !isInstalled(activity, packageName)) {
                launchApp(activity, getAppLabel(activity, appIndex), packageName);
                return;
            }
            Intent intent = createSendIntent(activity, path, description, packageName);
            if (appIndex == 4) {
                intent.putExtra(Intent.EXTRA_SUBJECT, new File(path).getName());
            }
            if (packageName == null) {
                intent = Intent.createChooser(intent, getAppLabel(activity, appIndex));
            }
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            ErrorReporter.getInstance().report(e, TAG);
            Logger.error(e);
        }
    }

    /** Sends the file with the text to Messenger. */
    public static void shareVia(Activity activity, String path, String text) {
        sendToPackage(activity, 8, path, text);
    }

    /** Sends the file with the hashtag (may be null) to musical.ly. */
    public static void shareViaPackage(Activity activity, String path, String hashtag) {
        sendToPackage(activity, 7, path, hashtag);
    }

    /** Sends the file with the hashtag (may be null) to Instagram. */
    public static void shareFromActivity(Activity activity, String path, String hashtag) {
        sendToPackage(activity, 0, path, hashtag);
    }

    private static void sendToPackage(Activity activity, int appIndex, String path, String text) {
        String packageName = getAppPackage(appIndex);
        if (!isInstalled(activity, packageName)) {
            launchApp(activity, getAppLabel(activity, appIndex), packageName);
            return;
        }
        try {
            activity.startActivity(createSendIntent(activity, path, text, packageName));
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            ErrorReporter.getInstance().report(e, TAG);
            Logger.error(e);
        }
    }
}
