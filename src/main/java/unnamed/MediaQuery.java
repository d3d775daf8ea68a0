package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

/**
 * Reads the device's videos and photos from the media store for the gallery picker, newest first.
 * Null when the store cannot be read (no storage permission or no provider).
 */
public final class MediaQuery {

    private MediaQuery() {
    }

    /**
     * Columns: 0 the file path, 1 the duration in ms, 2 the media id.
     */
    public static Cursor queryVideos(Context context) {
        String[] projection = {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media._ID
        };
        return query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Video.Media.DATE_ADDED + " DESC");
    }

    /**
     * Columns: 0 the media id, 1 the file path.
     */
    public static Cursor queryPhotos(Context context) {
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA
        };
        return query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    private static Cursor query(Context context, android.net.Uri uri, String[] projection, String order) {
        try {
            return context.getContentResolver().query(uri, projection, null, null, order);
        } catch (SecurityException e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, MediaQuery.class.getSimpleName());
            return null;
        }
    }
}
