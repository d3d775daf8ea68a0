package com.pribelio.app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.ErrorReporter;
import unnamed.GlUtil;
import unnamed.Logger;

/**
 * Shows the preview of an android.hardware.Camera: the camera writes into a SurfaceTexture whose
 * external texture is drawn by {@link CameraRenderer}, cropped to fill the view (or a centred
 * square of it in square mode), mirrored for the front camera and enlarged by the digital zoom.
 * onResume opens the camera and starts the preview (then {@link CameraPreviewListener#onCameraOpened}),
 * onPause stops and releases it (then {@link CameraPreviewListener#onPreviewStopped}). Listener
 * calls come on the main thread.
 */
public class CameraGLView extends GLSurfaceView {

    private static final String TAG = CameraGLView.class.getSimpleName();

    /** Scale modes: the whole view, or a centred square of it. */
    public static final int SCALE_FULL = 0;
    public static final int SCALE_SQUARE = 1;

    /**
     * Told when a camera has been opened and its preview runs, and when the preview has been stopped
     * and the camera released.
     */
    public interface CameraPreviewListener {
        void onCameraOpened(Camera camera, CameraInfo cameraInfo);

        void onPreviewStopped();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CameraRenderer renderer = new CameraRenderer();

    private CameraPreviewListener cameraPreviewListener;
    private Camera camera;
    private final CameraInfo cameraInfo = new CameraInfo();
    private int cameraFacing = CameraInfo.CAMERA_FACING_BACK;
    private int cameraId = -1;
    private boolean cameraReady;
    private boolean switchCamera;
    private int previewWidth = 1280;
    private int previewHeight = 720;
    private SurfaceTexture surfaceTexture;

    public CameraGLView(Context context) {
        this(context, null);
    }

    public CameraGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setCameraPreviewListener(CameraPreviewListener listener) {
        this.cameraPreviewListener = listener;
    }

    public CameraRenderer getRenderer() {
        return renderer;
    }

    /** The open camera, or null. */
    public Camera getCamera() {
        return camera;
    }

    /** The id of the open (or last opened) camera, -1 before the first open. */
    public int getCameraId() {
        return cameraId;
    }

    /** Whether a camera is open and its preview runs. */
    public boolean isCameraReady() {
        return cameraReady;
    }

    public boolean isFrontCamera() {
        return cameraFacing == CameraInfo.CAMERA_FACING_FRONT;
    }

    /** The preview size asked of the next camera open (the closest supported size is used). */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /** {@link #SCALE_FULL} or {@link #SCALE_SQUARE}. */
    public void setScaleMode(int scaleMode) {
        renderer.setSquare(scaleMode == SCALE_SQUARE);
        requestRender();
    }

    /**
     * The rotation that turns a picture of the camera upright for the device orientation (0, 90,
     * 180 or 270), as written to the EXIF data of a photo.
     */
    public int getCaptureRotation(int deviceOrientation) {
        if (cameraId < 0) {
            return deviceOrientation;
        }
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            return (cameraInfo.orientation - deviceOrientation + 360) % 360;
        }
        return (cameraInfo.orientation + deviceOrientation) % 360;
    }

    /** Grabs the frame on screen and hands it to the listener (on the main thread). */
    public void takePicture(final FrameListener listener) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.onDrawFrame(null);
                final Bitmap frame = renderer.readFrame();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (frame != null) {
                            listener.onGhostFrame(frame);
                        }
                    }
                });
            }
        });
        requestRender();
    }

    /**
     * Drops the preview surface of the current camera; the next onResume opens the other camera
     * (front or back) on a new surface. This is how the camera toggle switches cameras.
     */
    public void releaseSurface() {
        switchCamera = true;
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.releaseTexture();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (switchCamera) {
            switchCamera = false;
            cameraFacing = isFrontCamera() ? CameraInfo.CAMERA_FACING_BACK : CameraInfo.CAMERA_FACING_FRONT;
        }
        openCamera();
        startPreviewIfReady();
    }

    @Override
    public void onPause() {
        cameraReady = false;
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewCallback(null);
            } catch (RuntimeException e) {
                Logger.error(e);
            }
            camera.release();
            camera = null;
        }
        // the GL context, and with it the preview texture, goes with the pause
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        super.onPause();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraPreviewListener != null) {
                    cameraPreviewListener.onPreviewStopped();
                }
            }
        });
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            int count = Camera.getNumberOfCameras();
            int id = -1;
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == cameraFacing) {
                    id = i;
                    break;
                }
            }
            if (id < 0 && count > 0) {
                id = 0;
                Camera.getCameraInfo(0, cameraInfo);
                cameraFacing = cameraInfo.facing;
            }
            if (id < 0) {
                Logger.warn("no camera");
                return;
            }
            camera = Camera.open(id);
            cameraId = id;
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes(), previewWidth, previewHeight);
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                renderer.setFrameSize(size.width, size.height);
            } else {
                renderer.setFrameSize(previewWidth, previewHeight);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            parameters.setRecordingHint(true);
            camera.setParameters(parameters);
            int displayOrientation = getDisplayOrientation();
            camera.setDisplayOrientation(displayOrientation);
            renderer.setDisplayOrientation(displayOrientation);
        } catch (RuntimeException e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, TAG);
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * The turn that shows the camera's frames upright on the display; the front camera's preview
     * comes mirrored, like a mirror.
     */
    private int getDisplayOrientation() {
        int degrees = 0;
        if (getDisplay() != null) {
            degrees = getDisplay().getRotation() * 90;
        }
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        }
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    /** The supported size closest in area to the wish, among those of the same aspect when any. */
    static Camera.Size choosePreviewSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = null;
        long bestScore = Long.MAX_VALUE;
        float aspect = (float) width / height;
        for (Camera.Size size : sizes) {
            long areaDiff = Math.abs((long) size.width * size.height - (long) width * height);
            boolean sameAspect = Math.abs((float) size.width / size.height - aspect) < 0.05f;
            long score = areaDiff + (sameAspect ? 0 : Integer.MAX_VALUE);
            if (score < bestScore) {
                bestScore = score;
                best = size;
            }
        }
        return best;
    }

    /** Starts the preview once both the camera and the surface exist. */
    private void startPreviewIfReady() {
        if (camera == null || surfaceTexture == null || cameraReady) {
            return;
        }
        try {
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
            cameraReady = true;
            final Camera opened = camera;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cameraPreviewListener != null && opened == camera) {
                        cameraPreviewListener.onCameraOpened(opened, cameraInfo);
                    }
                }
            });
        } catch (IOException | RuntimeException e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, TAG);
        }
    }

    private void onSurfaceTextureCreated(final SurfaceTexture texture) {
        texture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                requestRender();
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                surfaceTexture = texture;
                startPreviewIfReady();
            }
        });
    }

    /**
     * Draws the camera's external texture. Runs on the GL thread; the setters may be called from
     * any thread.
     */
    public class CameraRenderer implements GLSurfaceView.Renderer {

        private static final float MAX_ZOOM = 4f;

        private static final String VERTEX_SHADER =
                "uniform mat4 uTexMatrix;\n"
                        + "attribute vec4 aPosition;\n"
                        + "attribute vec4 aTexCoord;\n"
                        + "varying vec2 vTexCoord;\n"
                        + "void main() {\n"
                        + "    gl_Position = aPosition;\n"
                        + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
                        + "}\n";

        private static final String FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;\n"
                        + "varying vec2 vTexCoord;\n"
                        + "uniform samplerExternalOES sTexture;\n"
                        + "void main() {\n"
                        + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
                        + "}\n";

        private final float[] texMatrix = new float[16];
        private final FloatBuffer positions = floats(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
        private volatile float zoom = 1f;
        private volatile boolean square;
        private volatile int frameWidth = 1280;
        private volatile int frameHeight = 720;
        private volatile int displayOrientation = 90;

        private int program;
        private int texture = GlUtil.NO_TEXTURE;
        private SurfaceTexture cameraTexture;
        private int viewWidth;
        private int viewHeight;
        private int drawX;
        private int drawY;
        private int drawSize;

        /** Digital zoom, 1 (none) to 4. */
        public void setZoom(float zoom) {
            this.zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
            requestRender();
        }

        public float getMaxZoom() {
            return MAX_ZOOM;
        }

        void setSquare(boolean square) {
            this.square = square;
        }

        void setFrameSize(int width, int height) {
            frameWidth = width;
            frameHeight = height;
        }

        /** The turn of the preview (Camera.setDisplayOrientation), which the texture matrix applies. */
        void setDisplayOrientation(int orientation) {
            displayOrientation = orientation;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            program = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            createCameraTexture();
        }

        private void createCameraTexture() {
            texture = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            cameraTexture = new SurfaceTexture(texture);
            onSurfaceTextureCreated(cameraTexture);
        }

        void releaseTexture() {
            GlUtil.deleteTexture(texture);
            texture = GlUtil.NO_TEXTURE;
            cameraTexture = null;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            viewWidth = width;
            viewHeight = height;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (texture == GlUtil.NO_TEXTURE) {
                createCameraTexture();
            }
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (cameraTexture == null) {
                return;
            }
            try {
                cameraTexture.updateTexImage();
            } catch (RuntimeException e) {
                // the texture was released with a pause; onSurfaceCreated makes the next one
                Logger.warn("preview texture gone: %s", e.getMessage());
                return;
            }
            cameraTexture.getTransformMatrix(texMatrix);

            int drawWidth = viewWidth;
            int drawHeight = viewHeight;
            drawX = 0;
            drawY = 0;
            if (square) {
                drawSize = Math.min(viewWidth, viewHeight);
                drawWidth = drawSize;
                drawHeight = drawSize;
                drawX = (viewWidth - drawSize) / 2;
                drawY = (viewHeight - drawSize) / 2;
            }
            GLES20.glViewport(drawX, drawY, drawWidth, drawHeight);

            // The camera frame, turned upright, covers the drawn area (centre crop), then zoom.
            boolean sideways = displayOrientation == 90 || displayOrientation == 270;
            float uprightWidth = sideways ? frameHeight : frameWidth;
            float uprightHeight = sideways ? frameWidth : frameHeight;
            float scale = Math.max(drawWidth / uprightWidth, drawHeight / uprightHeight);
            float visibleX = drawWidth / (uprightWidth * scale) / zoom;
            float visibleY = drawHeight / (uprightHeight * scale) / zoom;
            float x0 = 0.5f - visibleX / 2;
            float x1 = 0.5f + visibleX / 2;
            float y0 = 0.5f - visibleY / 2;
            float y1 = 0.5f + visibleY / 2;
            FloatBuffer texCoords = floats(new float[]{x0, y0, x1, y0, x0, y1, x1, y1});

            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
            int positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
            int texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, positions);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(positionLocation);
            GLES20.glDisableVertexAttribArray(texCoordLocation);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        }

        /** Reads the drawn area of the last frame into a bitmap (GL thread only); null before the first frame. */
        Bitmap readFrame() {
            int width = square ? drawSize : viewWidth;
            int height = square ? drawSize : viewHeight;
            if (width <= 0 || height <= 0) {
                return null;
            }
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(drawX, drawY, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels.rewind();
            bitmap.copyPixelsFromBuffer(pixels);
            // GL rows run bottom-up
            Matrix flip = new Matrix();
            flip.preScale(1f, -1f);
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
        }

        private FloatBuffer floats(float[] values) {
            FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buffer.put(values).position(0);
            return buffer;
        }
    }
}
