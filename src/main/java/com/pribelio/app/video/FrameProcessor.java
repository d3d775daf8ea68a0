package com.pribelio.app.video;

import android.graphics.Bitmap;

import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import unnamed.ErrorReporter;
import unnamed.Logger;
import unnamed.MediaFileUtils;
import unnamed.ThumbnailCache;

/**
 * Makes the thumbnails of timeline frames on a background thread, in the order the frames were
 * queued. Each frame gets its picture (decoded with a VideoFrameExtractor, or through
 * MediaMetadataRetriever when that fails); a frame with a file path also gets the picture written
 * there as a JPEG, unless the file already exists. The listener hears about every finished frame, on
 * the worker thread. Transition frames have no picture and are passed on as they are.
 */
public class FrameProcessor {

    /** Longer side of a thumbnail, in pixels. */
    static final int THUMBNAIL_SIZE = 256;
    private static final int JPEG_QUALITY = 85;

    private final Deque<VideoFrame> queue = new ArrayDeque<>();
    private final Object lock = new Object();
    private final VideoFrameExtractor extractor = new VideoFrameExtractor();
    private FrameListener listener;
    private Thread worker;
    private boolean paused;
    private boolean released;

    public FrameProcessor() {
    }

    public void setFrameListener(FrameListener listener) {
        this.listener = listener;
    }

    /**
     * Queues the frames for processing (after those already waiting); a frame already waiting is not
     * queued twice.
     */
    public void loadFrames(List<VideoFrame> frames) {
        synchronized (lock) {
            if (released) {
                return;
            }
            for (VideoFrame frame : frames) {
                if (frame != null && !queue.contains(frame)) {
                    queue.addLast(frame);
                }
            }
            startWorker();
            lock.notifyAll();
        }
    }

    /** Holds the work after the current frame until {@link #resume()}. */
    public void pause() {
        synchronized (lock) {
            paused = true;
        }
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    /** Drops the frames still waiting; the one in progress finishes. */
    public void stop() {
        synchronized (lock) {
            queue.clear();
        }
    }

    /** Drops the waiting frames, ends the worker and frees the decoder. */
    public void release() {
        Thread thread;
        synchronized (lock) {
            released = true;
            queue.clear();
            thread = worker;
            worker = null;
            lock.notifyAll();
        }
        if (thread != null) {
            thread.interrupt();
        } else {
            extractor.close();
        }
    }

    private void startWorker() {
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    processLoop();
                }
            }, "FrameProcessor");
            worker.start();
        }
    }

    private void processLoop() {
        try {
            while (true) {
                VideoFrame frame;
                synchronized (lock) {
                    while (!released && (paused || queue.isEmpty())) {
                        lock.wait();
                    }
                    if (released) {
                        return;
                    }
                    frame = queue.removeFirst();
                }
                processFrame(frame);
                FrameListener frameListener = listener;
                if (frameListener != null) {
                    frameListener.onFrame(frame);
                }
            }
        } catch (InterruptedException e) {
            Logger.debug("frame processing stopped");
        } finally {
            extractor.close();
        }
    }

    /** Gives the frame its picture and, when it has a path that does not exist yet, its file. */
    private void processFrame(VideoFrame frame) {
        VideoClip clip = frame.getVideoClip();
        if (clip == null || frame.isTransition() || clip.isTransitionClip()) {
            return;
        }
        if (frame.getFile() != null && frame.isFileExists()) {
            return;
        }
        Bitmap bitmap = extract(frame, clip);
        if (bitmap == null) {
            Logger.warn("no picture for frame at %d ms of %s", frame.getPosMilliseconds(), clip.getFile());
            return;
        }
        frame.setPicture(bitmap);
        if (frame.getFile() != null) {
            save(bitmap, frame.getFile());
        }
    }

    private Bitmap extract(VideoFrame frame, VideoClip clip) {
        int[] size = thumbnailSize(clip.getVideoWidth(), clip.getVideoHeight());
        try {
            Bitmap bitmap = extractor.extractFrame(frame, size[0], size[1]);
            if (bitmap != null) {
                return bitmap;
            }
        } catch (Exception | LinkageError e) {
            Logger.warnException(e);
            extractor.close();
        }
        Bitmap full = MediaFileUtils.getFrameAtTime(clip.getFile(), frame.getPosMilliseconds() * 1000L);
        if (full == null) {
            return null;
        }
        int[] scaled = thumbnailSize(full.getWidth(), full.getHeight());
        if (scaled[0] == full.getWidth() && scaled[1] == full.getHeight()) {
            return full;
        }
        Bitmap thumbnail = Bitmap.createScaledBitmap(full, scaled[0], scaled[1], true);
        if (thumbnail != full) {
            full.recycle();
        }
        return thumbnail;
    }

    /** The size of a thumbnail of a width x height picture: the longer side THUMBNAIL_SIZE at most. */
    static int[] thumbnailSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return new int[]{THUMBNAIL_SIZE, THUMBNAIL_SIZE};
        }
        int longer = Math.max(width, height);
        if (longer <= THUMBNAIL_SIZE) {
            return new int[]{width, height};
        }
        return new int[]{
                Math.max(1, Math.round(width * (float) THUMBNAIL_SIZE / longer)),
                Math.max(1, Math.round(height * (float) THUMBNAIL_SIZE / longer))};
    }

    private void save(Bitmap bitmap, String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Logger.warn("can not create %s", dir);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            // a stale picture of an earlier file at this path must not be shown
            ThumbnailCache.getInstance().remove(path);
        } catch (IOException e) {
            ErrorReporter.getInstance().report(e, FrameProcessor.class.getSimpleName());
            Logger.log(e);
        }
    }

    /**
     * Hears about each frame the processor has finished.
     */
    public interface FrameListener {
        void onFrame(VideoFrame frame);
    }
}
