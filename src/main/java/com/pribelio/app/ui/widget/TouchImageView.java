package com.pribelio.app.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that the user pans with one finger and zooms with two. At zoom 1 the whole image
 * fits the view and is centred; zoom runs between minZoom and maxZoom. A side of the image that is
 * smaller than the view stays centred, a larger one never leaves a gap at the view's edge.
 * The scroll position is the image point under the view's centre, as fractions 0..1 of the
 * image's width and height.
 */
public class TouchImageView extends AppCompatImageView {
    private final Matrix drawMatrix = new Matrix();
    private float minZoom = 1f;
    private float maxZoom = 3f;
    private float zoom = 1f;
    /** Position of the image's left and top edges in the view, in pixels. */
    private float transX;
    private float transY;
    private boolean layoutDone;
    /** A setZoom made before the first layout: zoom, focus x, focus y. */
    private float[] pendingZoom;
    private OnTouchImageViewListener touchListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                notifyTransformed();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                transX -= distanceX;
                transY -= distanceY;
                applyMatrix();
                notifyTransformed();
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.touchListener = listener;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    /**
     * Back to zoom 1, the whole image centred.
     */
    public void resetZoom() {
        pendingZoom = null;
        zoom = 1f;
        centerImage();
        applyMatrix();
    }

    /**
     * Zooms to scale with the image point (focusX, focusY), given as fractions 0..1 of the image,
     * moved under the view's centre as far as the edges allow.
     */
    public void setZoom(float scale, float focusX, float focusY) {
        if (!layoutDone || getDrawable() == null) {
            pendingZoom = new float[]{scale, focusX, focusY};
            return;
        }
        pendingZoom = null;
        zoom = clampZoom(scale);
        transX = getWidth() / 2f - focusX * getImageWidth() * getScale();
        transY = getHeight() / 2f - focusY * getImageHeight() * getScale();
        applyMatrix();
    }

    public PointF getScrollPosition() {
        float drawnWidth = getImageWidth() * getScale();
        float drawnHeight = getImageHeight() * getScale();
        if (drawnWidth <= 0 || drawnHeight <= 0) {
            return new PointF(0.5f, 0.5f);
        }
        return new PointF((getWidth() / 2f - transX) / drawnWidth, (getHeight() / 2f - transY) / drawnHeight);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (scaleDetector != null) {
            zoom = 1f;
            centerImage();
            applyMatrix();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || !layoutDone) {
            layoutDone = true;
            if (pendingZoom != null) {
                setZoom(pendingZoom[0], pendingZoom[1], pendingZoom[2]);
            } else {
                applyMatrix();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float newZoom = clampZoom(zoom * factor);
        float applied = newZoom / zoom;
        zoom = newZoom;
        // The image point under the focus stays under it.
        transX = focusX - (focusX - transX) * applied;
        transY = focusY - (focusY - transY) * applied;
        applyMatrix();
    }

    private float clampZoom(float value) {
        return Math.max(minZoom, Math.min(maxZoom, value));
    }

    private int getImageWidth() {
        Drawable d = getDrawable();
        return d != null ? d.getIntrinsicWidth() : 0;
    }

    private int getImageHeight() {
        Drawable d = getDrawable();
        return d != null ? d.getIntrinsicHeight() : 0;
    }

    /**
     * Pixels of the view per image pixel: the fit scale times the zoom.
     */
    private float getScale() {
        int imageWidth = getImageWidth();
        int imageHeight = getImageHeight();
        if (imageWidth <= 0 || imageHeight <= 0 || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        float fit = Math.min(getWidth() / (float) imageWidth, getHeight() / (float) imageHeight);
        return fit * zoom;
    }

    private void centerImage() {
        transX = (getWidth() - getImageWidth() * getScale()) / 2f;
        transY = (getHeight() - getImageHeight() * getScale()) / 2f;
    }

    private float clampTranslation(float trans, float viewSize, float drawnSize) {
        if (drawnSize <= viewSize) {
            return (viewSize - drawnSize) / 2f;
        }
        return Math.max(viewSize - drawnSize, Math.min(0f, trans));
    }

    private void applyMatrix() {
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = getScale();
        transX = clampTranslation(transX, getWidth(), getImageWidth() * scale);
        transY = clampTranslation(transY, getHeight(), getImageHeight() * scale);
        drawMatrix.setScale(scale, scale);
        drawMatrix.postTranslate(transX, transY);
        setImageMatrix(drawMatrix);
    }

    private void notifyTransformed() {
        if (touchListener != null) {
            touchListener.onImageTransformed();
        }
    }

    public interface OnTouchImageViewListener {
        /**
         * Called after each pan or zoom step made by touch.
         */
        void onImageTransformed();
    }
}
