package unnamed;

import android.graphics.Bitmap;

/**
 * Pictures that PhotoVideoBuilder turns into a video: here one still bitmap, which lasts as long as
 * the builder's duration. Subclasses give a sequence of frames with their own delays.
 */
public class BitmapSource {
    private Bitmap bitmap;

    public BitmapSource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    protected BitmapSource() {
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public int getFrameCount() {
        return 1;
    }

    /**
     * The frame at index, 0 until {@link #getFrameCount()} - 1.
     */
    public Bitmap getFrame(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("A still has one frame: " + index);
        }
        return bitmap;
    }

    /**
     * How long the frame is shown in ms; 0 for a still, which lasts the builder's duration.
     */
    public int getFrameDuration(int index) {
        return 0;
    }

    /**
     * The length of all frames in ms; 0 for a still.
     */
    public int getDuration() {
        int duration = 0;
        for (int i = 0; i < getFrameCount(); i++) {
            duration += getFrameDuration(i);
        }
        return duration;
    }

    /**
     * Frees the pictures; the source cannot be read afterwards.
     */
    public void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
