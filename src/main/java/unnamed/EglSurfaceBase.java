package unnamed;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An EGL display with an OpenGL ES 2 context and one RGBA8888 surface, which are made current
 * together. A subclass makes the surface (a window or a pbuffer) and chooses the exception that
 * reports a failure.
 */
public abstract class EglSurfaceBase {

    protected EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    protected EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Sets up the display, a config with 8 bits a colour channel and ES 2 rendering, the context
     * and the surface of {@link #createEglSurface}.
     *
     * @param attribute   one more config attribute the surface needs, with its value
     * @param configError the message when no config has them
     */
    protected final void setupEgl(int attribute, int value, String configError) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw error("unable to get EGL14 display");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = EGL14.EGL_NO_DISPLAY;
            throw error("unable to initialize EGL14");
        }

        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                attribute, value,
                EGL14.EGL_NONE
        };
        try {
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)
                    || numConfigs[0] <= 0) {
                throw error(configError);
            }

            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
            checkEglError("eglCreateContext");
            if (eglContext == null) {
                throw error("null context");
            }

            eglSurface = createEglSurface(configs[0]);
            if (eglSurface == null) {
                throw error("surface was null");
            }
        } catch (RuntimeException e) {
            if (eglContext == null) {
                eglContext = EGL14.EGL_NO_CONTEXT;
            }
            if (eglSurface == null) {
                eglSurface = EGL14.EGL_NO_SURFACE;
            }
            releaseEgl();
            throw e;
        }
    }

    /**
     * Creates the surface on {@link #eglDisplay} with the chosen config, and checks the EGL error
     * of the call with {@link #checkEglError}.
     */
    protected abstract EGLSurface createEglSurface(EGLConfig config);

    /** The exception a failure is reported with. */
    protected RuntimeException error(String message) {
        return new RuntimeException(message);
    }

    /** Makes the context and surface current on this thread. */
    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw error("eglMakeCurrent failed");
        }
    }

    /** Frees the surface, the context and the display. */
    protected void releaseEgl() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    /** Throws when EGL reports an error for the call {@code msg}. */
    protected void checkEglError(String msg) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            throw error(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
