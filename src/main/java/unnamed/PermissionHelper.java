package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.ui.dialog.DialogHelper;

/**
 * Runtime permissions of the editor: camera, microphone and the storage of the user's media.
 * The request codes are the ones the activities' onRequestPermissionsResult tell apart.
 */
public final class PermissionHelper {

    public static final int REQUEST_CAMERA = 0;
    public static final int REQUEST_MICROPHONE = 2;
    public static final int REQUEST_STORAGE = 4;

    private PermissionHelper() {
    }

    /** The permissions needed to read the user's videos and photos on this Android version. */
    static String[] storagePermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{"android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES"};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    static boolean hasAll(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** True when there is at least one result and every result is a grant. */
    public static boolean allGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // ---- camera ----

    public static boolean isCameraAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean hasCameraPermission(Context context) {
        return hasAll(context, Manifest.permission.CAMERA);
    }

    public static void requestCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    /** Tells the user why the camera can't be used when the request was denied. */
    public static void handleCameraResult(Activity activity, int[] grantResults) {
        if (!allGranted(grantResults)) {
            DialogHelper.showError(activity, R.string.permission_feature_error_camera);
        }
    }

    /** Whether the camera screen may record: camera and microphone are both granted. */
    public static boolean check(Context context) {
        return hasAll(context, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    // ---- microphone ----

    public static boolean isMicrophoneAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public static boolean hasMicrophonePermission(Context context) {
        return hasAll(context, Manifest.permission.RECORD_AUDIO);
    }

    public static void requestMicrophonePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
    }

    public static void handleMicrophoneResult(Activity activity, int[] grantResults) {
        if (!allGranted(grantResults)) {
            DialogHelper.showError(activity, R.string.permission_feature_error_microphone);
        }
    }

    // ---- storage ----

    public static boolean hasStoragePermission(Context context) {
        return hasAll(context, storagePermissions());
    }

    public static void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, storagePermissions(), REQUEST_STORAGE);
    }

    public static void handleStorageResult(Activity activity, int[] grantResults) {
        if (!allGranted(grantResults)) {
            DialogHelper.showError(activity, R.string.permission_feature_error_storage);
        }
    }
}
