package unnamed;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Permission pre-checks run before the editor's import and record buttons. Each check returns true
 * when everything it needs is granted; otherwise it asks for the missing permissions (under its own
 * request code, so the answer starts no action by itself) and returns false, and the user taps again.
 */
public final class PermissionPrechecks {

    /** Request code of these pre-checks; apart from PermissionHelper's 0, 2 and 4. */
    public static final int REQUEST_CODE = 0x51;

    private PermissionPrechecks() {
    }

    /** Storage (the user's media). */
    public static boolean checkSd(Activity activity) {
        return checkOrRequest(activity, PermissionHelper.storagePermissions());
    }

    /** Camera and storage. */
    public static boolean checkCamSd(Activity activity) {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.addAll(Arrays.asList(PermissionHelper.storagePermissions()));
        return checkOrRequest(activity, permissions.toArray(new String[0]));
    }

    /** Microphone. */
    public static boolean checkAud(Activity activity) {
        return checkOrRequest(activity, Manifest.permission.RECORD_AUDIO);
    }

    private static boolean checkOrRequest(Activity activity, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!PermissionHelper.hasAll(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        return false;
    }
}
