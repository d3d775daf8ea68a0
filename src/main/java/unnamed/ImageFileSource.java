package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image file as a picture source: every frame of an animated GIF, with the GIF's delays, or the
 * single picture of any other image. GIF frames are decoded in order as they are asked for.
 */
public class ImageFileSource extends BitmapSource {
    /** Delay used for GIF frames that give none, as browsers do. */
    static final int DEFAULT_FRAME_DELAY = 100;

    private final String path;
    private StandardGifDecoder gifDecoder;
    private Bitmap still;
    private int width;
    private int height;
    private int decodedIndex = -1;
    private Bitmap decodedFrame;

    public ImageFileSource(String path) throws IOException {
        this.path = path;
        File file = new File(path);
        if (!file.exists()) {
            throw new IOException("File not found: " + path);
        }
        StandardGifDecoder decoder = new StandardGifDecoder(new SimpleBitmapProvider());
        int status;
        try (InputStream in = new FileInputStream(file)) {
            status = decoder.read(in, (int) file.length());
        }
        if (status == GifDecoder.STATUS_OK && decoder.getFrameCount() > 0) {
            gifDecoder = decoder;
            width = decoder.getWidth();
            height = decoder.getHeight();
        } else {
            decoder.clear();
            still = BitmapFactory.decodeFile(path);
            if (still == null) {
                throw new IOException("Not a readable image: " + path);
            }
            width = still.getWidth();
            height = still.getHeight();
        }
    }

    public String getPath() {
        return path;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getFrameCount() {
        return gifDecoder != null ? gifDecoder.getFrameCount() : 1;
    }

    /**
     * A copy of the frame, owned by the caller. Asking for frames in order is cheap; going back
     * decodes again from the first frame.
     */
    @Override
    public synchronized Bitmap getFrame(int index) {
        if (gifDecoder == null) {
            if (index != 0) {
                throw new IndexOutOfBoundsException("A still has one frame: " + index);
            }
            return still.copy(Bitmap.Config.ARGB_8888, false);
        }
        if (index < 0 || index >= gifDecoder.getFrameCount()) {
            throw new IndexOutOfBoundsException("Frame " + index + " of " + gifDecoder.getFrameCount());
        }
        if (index < decodedIndex) {
            gifDecoder.resetFrameIndex();
            decodedIndex = -1;
        }
        // Each frame is drawn over the ones before it, so they are decoded in order.
        while (decodedIndex < index) {
            gifDecoder.advance();
            decodedFrame = gifDecoder.getNextFrame();
            decodedIndex++;
        }
        return decodedFrame != null ? decodedFrame.copy(Bitmap.Config.ARGB_8888, false) : null;
    }

    @Override
    public int getFrameDuration(int index) {
        if (gifDecoder == null) {
            return 0;
        }
        int delay = gifDecoder.getDelay(index);
        return delay > 0 ? delay : DEFAULT_FRAME_DELAY;
    }

    @Override
    public synchronized void release() {
        if (gifDecoder != null) {
            gifDecoder.clear();
            gifDecoder = null;
        }
        if (still != null && !still.isRecycled()) {
            still.recycle();
        }
        still = null;
        decodedFrame = null;
    }

    /**
     * Plain allocation for the GIF decoder, without pooling.
     */
    private static class SimpleBitmapProvider implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
            bitmap.recycle();
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
            // Arrays are not pooled; the garbage collector takes them.
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
            // Arrays are not pooled; the garbage collector takes them.
        }
    }
}
