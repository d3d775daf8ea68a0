package unnamed;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

/**
 * The surface a video decoder renders into: a SurfaceTexture on an external texture whose
 * frame-available callback comes on a thread of its own, so the drawing thread can wait for the
 * decoder's next frame with {@link #awaitFrame()}.
 */
public class DecoderSurface implements SurfaceTexture.OnFrameAvailableListener {

    /** How long {@link #awaitFrame()} waits for the decoder's frame. */
    private static final long FRAME_TIMEOUT_MS = 2500;

    private final Object frameLock = new Object();
    private boolean frameAvailable;

    private HandlerThread callbackThread;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    /**
     * @param textureId  the external (OES) texture the frames are latched into
     * @param threadName the name of the callback thread
     */
    public DecoderSurface(int textureId, String threadName) {
        callbackThread = new HandlerThread(threadName);
        callbackThread.start();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this, new Handler(callbackThread.getLooper()));
        surface = new Surface(surfaceTexture);
    }

    /** The surface the decoder is configured with. */
    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Waits until the decoder has delivered a new frame into the surface; the caller then latches
     * it with {@link SurfaceTexture#updateTexImage()}.
     *
     * @throws RuntimeException when no frame arrives within 2.5 s
     */
    public void awaitFrame() {
        synchronized (frameLock) {
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!frameAvailable) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new RuntimeException("frame wait timed out");
                }
                try {
                    frameLock.wait(wait);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ie);
                }
            }
            frameAvailable = false;
        }
    }

    /** Frees the surface, the SurfaceTexture and the callback thread. */
    public void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (callbackThread != null) {
            callbackThread.quitSafely();
            callbackThread = null;
        }
    }
}
