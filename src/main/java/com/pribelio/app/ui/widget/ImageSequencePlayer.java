package com.pribelio.app.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import unnamed.ErrorReporter;

/**
 * Responsible for playing a sequence of images based on the provided FrameSource
 */
public class ImageSequencePlayer extends SurfaceView implements SurfaceHolder.Callback {
    // Current playback
    private PlaybackThread playbackThread = null;
    // Callback wrapper
    private PlaybackCallback callback;
    // Frame provider
    private FrameSource frameSource;
    // Frames to play
    private int startFrame = 0, endFrame = -1;
    // Playback speed
    private float playbackSpeed = 1;
    /**
     * Base delay between frames at speed 1. It is divided by playbackSpeed, so 40 ms at speed 2
     * gives 20 ms per frame.
     */
    private int frameIntervalMs;
    // Surface info
    private int viewWidth = -1, viewHeight = -1;
    // Time stamping and animation
    private long frameDurationUs;
    // Drawing data
    private Paint paint = new Paint();
    // Current frame image
    private Bitmap currentBitmap = null;
    // Current activity
    private Activity activity;

    /**
     * The frame source provides the ImageSequencePlayer with images to play
     */
    public interface FrameSource {
        /**
         * Fetch a frame image by position
         *
         * @param position position of image in images sequence
         * @return bitmap with image retrieved for the requested position
         */
        Bitmap getFrame(int position);

        /**
         * Get total available frame count
         * @return number of available frames for putting in the player
         */
        int getFrameCount();
    }

    /**
     * Provides callbacks for playback events, delivered on the UI thread
     */
    public interface PlaybackCallback {
        /**
         * Called when playback has just begun
         */
        void onPlaybackStarted();

        /**
         * Called when playback has finished
         */
        void onPlaybackEnded();

        /**
         * Called when playback is processing a new frame
         *
         * @param timestamp presentation timestamp indicating which point of the sequence is playing
         */
        void onFrame(long timestamp);
    }

    /**
     * Thread containing the looping for playback of frames based on speed and frame count
     * Uses SurfaceView's drawing capabilities for manipulation of frames
     */
    private class PlaybackThread extends Thread {
        // Whether or not this thread is done handling playback
        private boolean stopRequested = false;
        // Parameters
        private int frameIndex = 0, step = -1;

        /**
         * step stays -1 and frameIndex 0 until prepareForward or prepareReverse runs.
         * startPlayback always calls one of them before start().
         */
        PlaybackThread() {

        }

        /**
         * Reverse starts on endFrame itself. The loop ends once the index drops below startFrame.
         */
        void prepareReverse() {
            // Set the loop variables to reverse playing frames from end to start
            frameIndex = endFrame;
            step = -1;
        }

        /**
         * The flag is only read at the top of the loop and when a frame notification is delivered.
         * The current iteration, including its sleep, finishes before the thread exits.
         */
        void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            // Accumulated lag in ms, the time by which frames overran their allowance. It is spent
            // either by skipping frames or by shortening sleeps.
            long lastMillis = 0;

            // Snapshot of the speed, used to detect speed changes while playing.
            float currentSpeed = playbackSpeed;

            // Let callback know before we start
            notifyStarted();

            // Playback loop
            while (!stopRequested) {
                // Determine current time
                long currentMs = System.currentTimeMillis();

                // Draw frame image on SurfaceView
                if (currentBitmap == null || (currentBitmap != null && currentBitmap.isRecycled())) {
                    // Normally the showFrame at the end of the previous iteration has already
                    // prepared the bitmap. This fetch covers the first pass and any frame that was
                    // discarded.
                    showFrame(frameIndex);
                }
                // This recycles and clears currentBitmap, so the next pass relies on the showFrame
                // further down.
                drawCurrentFrame();

                // Current frame time allowance (determines how long we need to wait before the next
                // animation frame)
                float frameTime = (frameIntervalMs / playbackSpeed);

                // Step through frames
                frameIndex += step;
                // Reset lag timer if the playback speed changed between frames
                if (currentSpeed != playbackSpeed) {
                    // Lag measured against the old frame time does not apply at the new speed, so
                    // it is dropped.
                    lastMillis = 0;
                    currentSpeed = playbackSpeed;
                }
                // Step further, charging based on playback speed and lagging time
                while (lastMillis > frameTime) {
                    // Skip frames to catch up. With a frameTime of 20 and a lag of 50, two extra
                    // steps are taken and 10 ms of lag remains.
                    frameIndex += step;

                    lastMillis -= frameTime;
                }

                // Notify callback of the frame timestamp on UI thread
                activity.runOnUiThread(new FrameTimestampNotifier(frameIndex * frameDurationUs));

                // Playback covers only indexes in [startFrame, endFrame). The timestamp for the
                // out-of-range index has already been posted, but FrameTimestampNotifier drops it
                // once a stop is requested.
                if (frameIndex < startFrame || frameIndex >= endFrame) {
                    break;
                }

                // Pre-calculate next frame image
                showFrame(frameIndex);

                // Determine how long to wait to make up frame time
                long diff = Math.round(frameTime - (System.currentTimeMillis() - currentMs));

                // Wait frame time minus lag, if possible
                if (diff > 0) {
                    // Wait frame time minus lag, if possible
                    long payment = Math.min(diff, lastMillis);
                    // Leftover lag shortens the sleep. With diff 15 and lag 10, the thread sleeps
                    // 5 ms and the lag becomes 0.
                    lastMillis -= payment;
                    diff -= payment;
                    try {
                        Thread.sleep(diff);
                    } catch (InterruptedException e) {
                        // An interrupt is only reported and playback continues. Only requestStop
                        // ends the loop.
                        e.printStackTrace();
                        // Report exception
                        ErrorReporter.getInstance().report(e, ImageSequencePlayer.class.getSimpleName());
                    }

                } else {
                    // Otherwise, increment lag
                    lastMillis += Math.abs(diff);
                }
            }

            // This prepares, but does not draw, the boundary frame as currentBitmap: startFrame
            // after forward play, endFrame after reverse.
            showFrame((step > 0) ? startFrame : endFrame);

            // Notify callback thread that we are done
            notifyEnded();
            // Reset thread so new one can be opened
            playbackThread = null;
        }

        /**
         * Forward play begins on startFrame.
         */
        void prepareForward() {
            // Set the loop variables to play frames from start to end
            frameIndex = startFrame;
            step = 1;
        }

        /**
         * Draw the current frame on the surface
         */
        private void drawCurrentFrame() {
            // Preliminary check before operating on currentBitmap
            if (viewWidth < 0 || viewHeight < 0) {
                // Not set. Return out
                return;
            } else if (currentBitmap == null) {
                // Null. Return out
                return;
            } else if (currentBitmap.isRecycled()) {
                // Invalidate the frame to be re-fetched
                currentBitmap = null;
                // Cleared so the playback loop fetches this frame again through showFrame.
                return;
            }


            // lockCanvas returns null while no surface is available. The frame is then dropped but
            // still recycled below.
            Canvas c = getHolder().lockCanvas();

            if (c != null) {
                // Draw bitmap centered on canvas
                c.drawBitmap(currentBitmap,
                        (viewWidth - currentBitmap.getWidth()) / 2,
                        (viewHeight - currentBitmap.getHeight()) / 2,
                        paint);

                // Every successful lockCanvas has to be paired with this call, or the surface
                // stays locked.
                getHolder().unlockCanvasAndPost(c);
            }

            // Recycle current frame since it has been drawn to the Surface
            currentBitmap.recycle();
            currentBitmap = null;
        }

        /**
         * callback is dereferenced on the UI thread, so setPlayerCallback must be called before
         * startPlayback.
         */
        private void notifyEnded() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onPlaybackEnded();
                }
            });
        }

        private void notifyStarted() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onPlaybackStarted();
                }
            });
        }

        /**
         * Utility class for calling onFrame for the current playback
         */
        private class FrameTimestampNotifier implements Runnable {
            /**
             * Microseconds, computed as frameIndex * frameDurationUs.
             */
            private long timestampUs;

            public FrameTimestampNotifier(long timestamp) {
                timestampUs = timestamp;
            }

            @Override
            public void run() {
                // Notifications that reach the UI thread after a stop request are dropped.
                if (!stopRequested) {
                    callback.onFrame(timestampUs);
                }
            }
        }

    }

    public ImageSequencePlayer(Context context) {
        super(context);
    }

    /**
     * This is a no-op before initialize. frameDurationUs is integer division: a timeline of 10000
     * over 250 frames gives 40, and a startTime of 2000 maps to frame 50. A frame count of 0, or a
     * timelineMs smaller than the frame count, makes a divisor zero and throws
     * ArithmeticException.
     */
    public void setPlaybackRange(long startTime, long endTime, long timelineMs) {
        if (frameSource == null) {
            return;
        }

        frameDurationUs = timelineMs / frameSource.getFrameCount();
        startFrame = Math.round(startTime / frameDurationUs);
        endFrame = Math.round(endTime / frameDurationUs);
        // Clamp to the last valid frame index.
        if (endFrame >= frameSource.getFrameCount()) {
            endFrame = frameSource.getFrameCount() - 1;
        }
    }

    public void setPlayerCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    public void setPlayerSpeed(float speed) {
        playbackSpeed = speed;
    }

    /**
     * Initialize ImageSequencePlayer with a frame source
     *
     * @param frameSource provider for image frames
     */
    public void initialize(Activity activity, FrameSource frameSource, int frameIntervalMs) {
        // Bind to holder
        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.RGBA_8888);

        // Set paint
        paint.setAntiAlias(true);

        this.activity = activity;
        this.frameSource = frameSource;

        // endFrame is defaulted to the last frame only if no range has been set yet (it is still
        // -1).
        if (endFrame < 0) {
            endFrame = frameSource.getFrameCount() - 1;
        }

        // Set interval
        this.frameIntervalMs = frameIntervalMs;
    }

    public ImageSequencePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageSequencePlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Start a new playback thread
     *
     * @param forward whether or not to play the images in order
     */
    public void startPlayback(boolean forward) {
        // The old thread is only flagged to stop. It may still be running and drawing when the new
        // thread starts.
        if (playbackThread != null) {
            playbackThread.requestStop();
            playbackThread = null;
        }

        playbackThread = new PlaybackThread();
        if (forward) {
            playbackThread.prepareForward();
        } else {
            playbackThread.prepareReverse();
        }
        playbackThread.start();
    }

    /**
     * Kill current playing thread
     */
    public void stopPlayback() {
        if (playbackThread != null) {
            playbackThread.requestStop();
            playbackThread = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int width, int height) {
        // These sizes drive scaling and centering. -1 means there is no surface, and drawing is
        // skipped.
        this.viewWidth = width;
        this.viewHeight = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        this.viewWidth = -1;
        this.viewHeight = -1;
    }

    /**
     * Show a specific frame from the frame source
     *
     * @param frame frame index
     */
    private void showFrame(int frame) {
        // showFrame recycles the bitmap it receives, so the FrameSource must return a bitmap it no
        // longer uses. With no surface size known, scaleBitmap returns that same bitmap, which
        // then ends up recycled and is discarded by drawCurrentFrame.
        Bitmap bitmap = frameSource.getFrame(frame);
        if (bitmap == null) {
            currentBitmap = null;
            return;
        }

        currentBitmap = scaleBitmap(bitmap, viewWidth, viewHeight);
        bitmap.recycle();
    }

    /**
     * Scale a bitmap to fit the provided dimensions while keeping its aspect ratio. If the
     * dimensions are not set, it will not be scaled
     *
     * @param bitmap    bitmap to scale
     * @param maxWidth  maximum allowed width for the bitmap (can be less)
     * @param maxHeight maximum allowed height for the bitmap (can be less)
     * @return scaled bitmap if dimensions are set. Else, returned unchanged
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The scale fits the bitmap inside the view while keeping its ratio. A 1920x1080 bitmap in
        // a 1080x1920 view has ratioMax 0.5625 < 1.78, so finalHeight is 607 and the scale is
        // 0.5625, giving 1080x607.
        if (maxHeight > 0 && maxWidth > 0) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            // Calculate max target width and height based on the largest scaling factor allowed by
            // width or by height
            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) ((float) maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float) maxWidth / ratioBitmap);
            }

            // Collect target width and height and scale as necessary
            float scaleWidth = ((float) finalWidth) / width;
            float scaleHeight = ((float) finalHeight) / height;
            float scale = Math.min(scaleWidth, scaleHeight);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            return resizedBitmap;
        } else {
            return bitmap;
        }
    }
}
