package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pribelio.app.VideoshopApp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A sequence of frames kept on disk (as PNG files in a folder of the project's media), so long
 * sequences do not fill the memory. Frames are appended in order and read back by index; the
 * last frame read is kept in memory, for players that ask for the same frame again.
 */
public class FrameCache {

    private static final String TAG = FrameCache.class.getSimpleName();

    private final File dir;
    private int frameCount;
    private int encodeProgress;
    private int cachedIndex = -1;
    private Bitmap cachedFrame;

    /**
     * @param projectId the project whose media folder holds the frames
     * @param name      the folder name; an existing folder of that name is emptied
     */
    public FrameCache(int projectId, String name) {
        this(new File(new File(VideoshopApp.storage.mediaDir, String.valueOf(projectId)), name));
    }

    FrameCache(File dir) {
        this.dir = dir;
        dir.mkdirs();
        FileUtils.clearDirectory(dir.getAbsolutePath());
    }

    private File frameFile(int index) {
        return new File(dir, String.format(java.util.Locale.US, "frame_%05d.png", index));
    }

    /** Appends a frame; the bitmap is written out and may be recycled by the caller afterwards. */
    public synchronized void addFrame(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        File file = frameFile(frameCount);
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                out.close();
                out = null;
                frameCount++;
            }
        } catch (IOException e) {
            ErrorReporter.getInstance().report(e, TAG);
            Logger.error(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public synchronized int getFrameCount() {
        return frameCount;
    }

    /** The frame at index, or null when there is none. */
    public synchronized Bitmap getFrame(int index) {
        if (index < 0 || index >= frameCount) {
            return null;
        }
        if (index != cachedIndex || cachedFrame == null) {
            cachedFrame = BitmapFactory.decodeFile(frameFile(index).getAbsolutePath());
            cachedIndex = index;
        }
        return cachedFrame;
    }

    /** How far the encoding of the sequence has got, 0 to 100, as reported by the renderer. */
    public synchronized void setEncodeProgress(int encodeProgress) {
        this.encodeProgress = encodeProgress;
    }

    public synchronized int getEncodeProgress() {
        return encodeProgress;
    }

    /** Deletes the frames and their folder. */
    public synchronized void release() {
        cachedFrame = null;
        cachedIndex = -1;
        frameCount = 0;
        FileUtils.deleteRecursively(dir.getAbsolutePath());
    }
}
