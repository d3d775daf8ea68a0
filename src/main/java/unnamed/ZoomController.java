package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.pribelio.app.camera.CameraGLView;

import java.util.Collections;
import java.util.List;

/**
 * Zoom and tap-to-focus of an open camera. The zoom level runs from 0 (none) to 1 (the most):
 * the camera's own zoom where it has one, else the preview renderer's digital zoom. A pinch on the
 * preview changes the level (and tells the listener, so the slider follows); a tap focuses and
 * meters on the point, except while recording.
 */
public class ZoomController {

    private static final String TAG = ZoomController.class.getSimpleName();

    /** Half the side of the focus area around a tap, in the camera's -1000..1000 space. */
    static final int FOCUS_AREA_HALF = 100;
    /** Movement in px under which a touch counts as a tap. */
    static final int TAP_SLOP = 20;

    private final Camera camera;
    private final int viewWidth;
    private final int viewHeight;
    private final CameraGLView.CameraRenderer renderer;
    private final ScaleGestureDetector scaleDetector;
    private ZoomListener zoomListener;

    private float zoomLevel;
    private boolean scaling;
    private float downX;
    private float downY;
    private boolean tapPossible;

    public interface ZoomListener {
        /** The level (0 to 1) changed by a pinch. */
        void onZoomChanged(float zoomProgress);
    }

    public ZoomController(Context context, Camera camera, int viewWidth, int viewHeight,
                          CameraGLView.CameraRenderer renderer) {
        this.camera = camera;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.renderer = renderer;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // a doubling of the finger distance adds half the range
                float level = zoomLevel + (detector.getScaleFactor() - 1f) / 2f;
                setZoom(level);
                if (zoomListener != null) {
                    zoomListener.onZoomChanged(zoomLevel);
                }
                return true;
            }
        });
    }

    public void setZoomListener(ZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }

    /** Applies a level from 0 to 1 (values outside are clamped). */
    public void setZoom(float level) {
        zoomLevel = Math.max(0f, Math.min(1f, level));
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.isZoomSupported()) {
                    parameters.setZoom(Math.round(zoomLevel * parameters.getMaxZoom()));
                    camera.setParameters(parameters);
                    renderer.setZoom(1f);
                    return;
                }
            } catch (RuntimeException e) {
                Logger.error(e);
                ErrorReporter.getInstance().report(e, TAG);
            }
        }
        renderer.setZoom(1f + zoomLevel * (renderer.getMaxZoom() - 1f));
    }

    /**
     * Takes a touch of the preview. Returns true when it was a pinch or a tap that this controller
     * used, false for other touches (such as a swipe).
     */
    public boolean handleTouch(MotionEvent event, boolean recording) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scaling = false;
                tapPossible = true;
                downX = event.getX();
                downY = event.getY();
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                scaling = true;
                tapPossible = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > TAP_SLOP || Math.abs(event.getY() - downY) > TAP_SLOP) {
                    tapPossible = false;
                }
                return scaling;
            case MotionEvent.ACTION_UP:
                if (scaling) {
                    scaling = false;
                    return true;
                }
                if (tapPossible && !recording) {
                    focusAt(event.getX(), event.getY());
                    return true;
                }
                return false;
            default:
                return scaling;
        }
    }

    /** The focus area of a tap at (x, y) of the view, in the camera's -1000..1000 space. */
    Rect focusArea(float x, float y) {
        int centerX = Math.round(x / Math.max(1, viewWidth) * 2000f - 1000f);
        int centerY = Math.round(y / Math.max(1, viewHeight) * 2000f - 1000f);
        int left = clamp(centerX - FOCUS_AREA_HALF);
        int top = clamp(centerY - FOCUS_AREA_HALF);
        int right = clamp(centerX + FOCUS_AREA_HALF);
        int bottom = clamp(centerY + FOCUS_AREA_HALF);
        return new Rect(left, top, Math.max(right, left + 1), Math.max(bottom, top + 1));
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    private void focusAt(float x, float y) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Area> areas = Collections.singletonList(new Camera.Area(focusArea(x, y), 1000));
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(areas);
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(areas);
            }
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
                camera.cancelAutoFocus();
                camera.autoFocus(null);
            } else {
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, TAG);
        }
    }
}
