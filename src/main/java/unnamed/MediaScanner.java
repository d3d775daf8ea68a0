package unnamed;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.pribelio.app.VideoshopApp;

/**
 * Tells the system's media store about a file that was written or deleted, so the gallery shows
 * (or drops) it.
 */
public final class MediaScanner {

    private static volatile MediaScanner instance;

    private final Context context;

    private MediaScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    public static MediaScanner getInstance() {
        if (instance == null) {
            synchronized (MediaScanner.class) {
                if (instance == null) {
                    instance = new MediaScanner(VideoshopApp.getInstance());
                }
            }
        }
        return instance;
    }

    /** Scans the file (in the background); a deleted file is removed from the media store. */
    public void scanFile(String path) {
        if (path == null) {
            return;
        }
        MediaScannerConnection.scanFile(context, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        Logger.debug("scanned %s -> %s", scannedPath, uri);
                    }
                });
    }
}
