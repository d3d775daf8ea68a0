package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;

/**
 * The decoded thumbnails (timeline frames, project pictures) by file path. {@link #get} decodes a
 * file that isn't held yet; the least recently used bitmaps are dropped once the cache holds an
 * eighth of the heap.
 */
public final class ThumbnailCache {

    private static volatile ThumbnailCache instance;

    private final LruCache<String, Bitmap> cache;

    private ThumbnailCache() {
        int maxKb = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(Math.max(1024, maxKb)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public static ThumbnailCache getInstance() {
        if (instance == null) {
            synchronized (ThumbnailCache.class) {
                if (instance == null) {
                    instance = new ThumbnailCache();
                }
            }
        }
        return instance;
    }

    /** The bitmap of the file, decoded and kept on first use; null when the file is missing or unreadable. */
    public Bitmap get(String path) {
        if (path == null) {
            return null;
        }
        Bitmap bitmap = cache.get(path);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        if (!new File(path).isFile()) {
            return null;
        }
        bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            cache.put(path, bitmap);
        }
        return bitmap;
    }

    /** Forgets the file's bitmap (for example when the file was deleted or rewritten). */
    public void remove(String path) {
        if (path != null) {
            cache.remove(path);
        }
    }
}
