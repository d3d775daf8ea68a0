package unnamed;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.pribelio.app.exception.SurfaceIllegalStateException;

/**
 * An EGL context whose window surface is the input surface of a video encoder
 * (MediaCodec.createInputSurface): what is drawn with GLES while it is current becomes an encoder frame
 * on {@link #swapBuffers()}, stamped with the time given to {@link #setPresentationTime}.
 */
public class EncoderInputSurface extends EglSurfaceBase {

    /** EGL_RECORDABLE_ANDROID: the config must be usable by a video encoder. */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private Surface surface;

    /**
     * @param surface the encoder's input surface; released with this object
     * @throws SurfaceIllegalStateException when EGL cannot be set up on it
     */
    public EncoderInputSurface(Surface surface) {
        if (surface == null) {
            throw new NullPointerException("surface");
        }
        this.surface = surface;
        setupEgl(EGL_RECORDABLE_ANDROID, 1, "unable to find a recordable RGB888+A8 EGL config");
    }

    @Override
    protected EGLSurface createEglSurface(EGLConfig config) {
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        EGLSurface windowSurface = EGL14.eglCreateWindowSurface(eglDisplay, config, surface, surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        return windowSurface;
    }

    @Override
    protected RuntimeException error(String message) {
        return new SurfaceIllegalStateException(message);
    }

    /** Sends the drawn frame to the encoder. */
    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /** The time stamp of the next frame, in nanoseconds. */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs);
        checkEglError("eglPresentationTimeANDROID");
    }

    /** Frees the EGL objects and the encoder's surface. */
    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        }
        releaseEgl();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
