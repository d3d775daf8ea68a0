package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Puts pictures from files into image views.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Decodes the picture at {@code path} (sampled for the screen), turns it by {@code rotation}
     * degrees, mirrors it left to right when {@code mirrored}, and shows it in {@code view}.
     *
     * @return false when the file could not be decoded (the view is left as it was)
     */
    public static boolean loadImage(String path, ImageView view, int rotation, boolean mirrored) {
        if (path == null || view == null) {
            return false;
        }
        Bitmap bitmap = BitmapUtils.decodeFile(path);
        if (bitmap == null) {
            return false;
        }
        bitmap = BitmapUtils.rotate(bitmap, rotation);
        if (mirrored) {
            bitmap = BitmapUtils.flipHorizontal(bitmap);
        }
        view.setImageBitmap(bitmap);
        return true;
    }
}
