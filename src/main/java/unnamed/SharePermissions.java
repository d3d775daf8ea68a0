package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The runtime permissions an export needs for each share method (see ShareController's codes).
 * Every method writes the video to shared storage and, when it goes to another app, hands that app
 * the file, which needs the storage permission up to Android 9; from Android 10 on an app writes
 * its own media without one.
 */
public final class SharePermissions {

    /** Request code of the permission requests made here. */
    public static final int REQUEST_CODE = 0x53;

    private static final String[] NONE = new String[0];

    private SharePermissions() {
    }

    /**
     * The permissions the share method needs on this device; empty when it needs none.
     */
    public static String[] getRequiredPermissions(int shareMethod) {
        if (shareMethod < 0 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return NONE;
        }
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /** True when every listed permission is granted (or none is listed). */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for one permission when it is missing. Returns true when a request was made (the caller
     * then waits for the answer), false when it is granted already or the context is no activity
     * that could ask.
     *
     * @param title   title of an explanation shown first when the system advises one (null: none)
     * @param message text of that explanation (null: none)
     */
    public static boolean requestPermission(Context context, final String permission, String title, String message) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (!(context instanceof Activity)) {
            return false;
        }
        final Activity activity = (Activity) context;
        if (title != null && message != null
                && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
        return true;
    }
}
