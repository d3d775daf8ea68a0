/*
 * Decodes, sizes and transforms Android bitmaps while guarding against running out of memory. File
 * decoding first reads only the image bounds and picks a power-of-two sample size for the target
 * dimensions; screen decoding takes those from the current VideoLayout quality. It then decodes
 * with retries that double the sample size after each OutOfMemoryError, and rotates the result by
 * the EXIF orientation tag. The rotate, flip, crop, scale and copy helpers recycle the input
 * bitmap when they produce a different one, so callers must keep only the returned bitmap. Bitmap
 * creation and scaling retry up to five times, running garbage collection and sleeping three
 * seconds after each failure.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;

import java.io.IOException;

public class BitmapUtils {
    /**
     * Rotates about the centre with filtering; an angle of 0 or a null bitmap returns the input
     * unchanged. If creation fails on every retry, the original is returned and not recycled.
     */
    public static Bitmap rotate(Bitmap bitmap, int angle) {
        if (angle != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(angle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

            Bitmap bmp = createTransformedBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if (bmp != null && bitmap != bmp) {
                bitmap.recycle();
                bitmap = bmp;
            }
        }

        return bitmap;
    }

    public static Bitmap flipHorizontal(Bitmap bitmap) {
        if (bitmap != null) {
            Matrix m = new Matrix();
            // A negative x scale mirrors left to right; filtering is off because pixels map one to
            // one.
            m.preScale(-1, 1);

            Bitmap bmp = createTransformedBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
            if (bmp != null && bitmap != bmp) {
                bitmap.recycle();
                bitmap = bmp;
            }
        }

        return bitmap;
    }

    /**
     * Decodes without alpha, as RGB_565, sampled toward the current output quality size.
     */
    public static Bitmap decodeFile(String path) {
        return decodeFileForScreen(path, false);
    }

    public static Bitmap decodeResourceRgb565(Resources res, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return decodeResourceWithOptions(res, id, options);
    }

    public static Bitmap cropToSquare(Bitmap bitmap) {
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int newWidth = Math.min(width, height);
            // The offset centres the square on the longer side: 1000x600 gives offset 200 and a
            // 600x600 crop starting at x=200.
            int offsetInPx = Math.abs((width - height) / 2);

            Bitmap cropedImg;
            // The else branch covers portrait and already-square images; for a square image the
            // offset is 0.
            if (width > height) {
                cropedImg = Bitmap.createBitmap(bitmap, offsetInPx, 0, height, height);
            } else {
                cropedImg = Bitmap.createBitmap(bitmap, 0, offsetInPx, newWidth, newWidth);
            }

            if (cropedImg != null && bitmap != cropedImg) {
                bitmap.recycle();
                bitmap = cropedImg;
            }
        }

        return bitmap;
    }

    public static Point getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read, so no pixel memory is allocated; for an unreadable file
        // outWidth and outHeight are -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        try {
            // Получить угол поворота картинки
            int angle = getExifRotation(path);

            // Images tagged 90 or 270 degrees display transposed, so a stored 4000x3000 is
            // reported as 3000x4000.
            if (angle == 90 || angle == 270) {
                int t = width;
                width = height;
                height = t;
            }
        } catch (IOException e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, BitmapUtils.class.getSimpleName());
        }

        return new Point(width, height);
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return createBitmapWithRetry(width, height, config, null, 0, 0, null, false);
    }

    public static Bitmap createTransformedBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        return createBitmapWithRetry(width, height, null, source, x, y, matrix, filter);
    }

    /**
     * A non-null config makes a blank bitmap of the given size; otherwise a region of source is
     * copied through the matrix. It makes up to five attempts, each OutOfMemoryError logging,
     * requesting GC, waiting 3 s and reporting, and it returns null if all of them fail.
     */
    public static Bitmap createBitmapWithRetry(int width, int height, Bitmap.Config config, Bitmap source, int x, int y, Matrix matrix, boolean filter) {
        Bitmap result = null;

        for (int attemptIndex = 5; attemptIndex > 0; --attemptIndex) {
            boolean complete = true;
            try {
                if (config != null) {
                    result = Bitmap.createBitmap(width, height, config);
                } else {
                    result = Bitmap.createBitmap(source, x, y, width, height, matrix, filter);
                }
            } catch (OutOfMemoryError e) {
                Logger.warn("createBitmap. OutOfMemory: " + e.toString());
                System.gc();
                complete = false;
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    Logger.error(e1);
                    ErrorReporter.getInstance().report(e1, BitmapUtils.class.getSimpleName());
                }

                ErrorReporter.getInstance().report(e, BitmapUtils.class.getSimpleName());
            }

            if (complete) {
                break;
            }
        }

        return result;
    }

    public static Bitmap decodeResource(Resources res, int id) {
        return decodeResourceWithOptions(res, id, null);
    }

    /**
     * Uses the same retry scheme as createBitmapWithRetry. If every attempt fails it returns null
     * and leaves the input intact.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        Bitmap result = null;

        for (int attemptIndex = 5; attemptIndex > 0; --attemptIndex) {
            boolean complete = true;
            try {
                result = Bitmap.createScaledBitmap(bitmap, width, height, filter);
            } catch (OutOfMemoryError e) {
                Logger.warn("createScaledBitmap. OutOfMemory: " + e.toString());
                System.gc();
                complete = false;
                ErrorReporter.getInstance().report(e, BitmapUtils.class.getSimpleName());
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    Logger.error(e1);
                    ErrorReporter.getInstance().report(e1, BitmapUtils.class.getSimpleName());
                }
            }

            if (complete) {
                break;
            }
        }

        // createScaledBitmap can return the input itself when the size already matches, so
        // recycling it then would destroy the result.
        if (result != null && bitmap != result) {
            bitmap.recycle();
        }

        return result;
    }

    /**
     * Returns null for a null or recycled input; otherwise the input is recycled only if the
     * immutable copy was made.
     */
    public static Bitmap copyBitmap(Bitmap bitmap, Bitmap.Config config) {
        if (bitmap != null && !bitmap.isRecycled()) {
            Bitmap copy = bitmap.copy(config, false);
            if (copy != null) {
                bitmap.recycle();
            }

            return copy;
        } else {
            return null;
        }
    }

    /**
     * hasAlpha picks ARGB_8888 over RGB_565 in the decode that follows.
     */
    public static Bitmap decodeFileForScreen(String fileName, boolean hasAlpha) {
        VideoLayout layout = VideoLayout.getInstance();
        Quality quality = layout.getQuality();

        return BitmapUtils.decodeSampledFile(fileName, quality.getWidth(), quality.getHeight(), hasAlpha);
    }

    public static Bitmap decodeSampledFile(String fileName, int reqWidth, int reqHeight, boolean hasAlpha) {
        Bitmap bmp = null;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns no
        // bitmap.
        BitmapFactory.decodeFile(fileName, options);

        // Calculate inSampleSize
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        // Must follow the bounds pass, since the sample size is computed from outWidth and
        // outHeight.
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);

        bmp = decodeFileWithRetry(fileName, options);

        //поворот картинки
        try {
            //получить угол поворота картинки
            int angle = getExifRotation(fileName);
            // Rotation comes after decoding, so the sample size was chosen on the stored,
            // unrotated dimensions.
            if (angle != 0) {
                //повернуть изображение, если указан угол поворота
                bmp = rotate(bmp, angle);
            }
        } catch (IOException e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, BitmapUtils.class.getSimpleName());
        }

        return bmp;
    }

    /**
     * Images already within both limits keep a factor of 1. Otherwise the sides are divided by 1.5
     * rather than 2, and the factor doubles while both reduced sides stay above the request.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // For 4000x3000 at 1280x720 the reduced sides are 2666x2000. A factor of 1 passes both
            // checks, giving 2, and 1333>1280 with 1000>720 gives 4. At 4, 666 fails, so the
            // result is 4.
            int halfHeight = (int) (height / 1.5f);
            int halfWidth = (int) (width / 1.5f);

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into the memory budget, so we
            // should sample down further.
            boolean isStrangeImage = (float) Math.max(width, height) / Math.min(width, height) >= 4;
            // A side ratio of 4 or more, such as 8000x1500 at about 5.3, doubles the factor once
            // more.
            if (isStrangeImage) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Maps the orientation tag to degrees; a missing tag, normal orientation and the mirrored
     * variants all give 0. Building ExifInterface throws IOException for an unreadable file.
     */
    private static int getExifRotation(String fileName) throws IOException {
        ExifInterface ei = new ExifInterface(fileName);
        int orientation = ei.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);

        int angle = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;
        }
        return angle;
    }

    /**
     * Up to four attempts. Each OutOfMemoryError doubles inSampleSize on the caller's own options
     * object, so 2 becomes 4 and then 8. A decode that returns null without throwing ends the loop
     * at once.
     */
    private static Bitmap decodeFileWithRetry(String path, BitmapFactory.Options options){
        Bitmap bitmap = null;
        for (int attempt = 4; attempt > 0; --attempt) {
            Logger.debug("generateBitmap. Attempt-" + attempt);
            boolean complete = true;
            try {
                bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null) {
                    Logger.info("picture size=" + bitmap.getWidth() + " sample size=" + options.inSampleSize);
                }
            } catch (OutOfMemoryError e) {
                Logger.warn("generateBitmap. OutOfMemory: " + e.toString());
                System.gc();
                complete = false;
                options.inSampleSize *= 2;
                ErrorReporter.getInstance().report(e, BitmapUtils.class.getSimpleName());
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    Logger.error( e1);
                    ErrorReporter.getInstance().report(e1, BitmapUtils.class.getSimpleName());
                }
            }

            if (complete) {
                break;
            }
        }

        return bitmap;
    }

    /**
     * Returns null when the id resolves to no drawable. The drawable is stretched to fill the
     * requested size.
     */
    public static Bitmap drawableToBitmap(Context context, int drawableId, int width, int height) {
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(context, drawableId);
        if (drawable == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Mutating the wrapped drawable keeps bound and state changes from reaching other
            // users of the same resource.
            drawable = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable).mutate();
        }

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bmp;
    }

    public static Bitmap decodeResourceSampled(Resources res, int id) {
        // низкое качество, меньше памяти
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // A sample size of 8 keeps one pixel per 8x8 block, so a 2048x1536 resource decodes at
        // 256x192.
        options.inSampleSize = 8;
        return decodeResourceWithOptions(res, id, options);
    }

    /**
     * Null options give default decoding; an OutOfMemoryError is reported once, with no retry, and
     * null is returned.
     */
    private static Bitmap decodeResourceWithOptions(Resources res, int id, BitmapFactory.Options options) {
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeResource(res, id, options);
        } catch (OutOfMemoryError e) {
            Logger.warn("OutOfMemory: " + e.toString());
            ErrorReporter.getInstance().report(e, BitmapUtils.class.getSimpleName());
        }

        return bmp;
    }
}
