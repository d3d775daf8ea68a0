package unnamed;

import android.os.Environment;

import com.pribelio.app.VideoshopApp;

import java.io.File;

/**
 * Where exported videos are written, by kind of export.
 */
public final class PathProvider {

    /** Exports kept in the app's own media folder (for sharing to another app). */
    public static final int EXPORT_PRIVATE = 0;
    /** Exports saved to the gallery (the public Movies folder). */
    public static final int EXPORT_GALLERY = 1;

    private PathProvider() {
    }

    /** The folder (with a trailing separator) that exports of {@code exportType} are written to. */
    public static String getExportPrefix(int exportType) {
        File dir;
        if (exportType == EXPORT_GALLERY) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VideoEditor");
        } else {
            dir = new File(VideoshopApp.storage.mediaDir, "exports");
        }
        return dir.getAbsolutePath() + File.separator;
    }
}
