package com.pribelio.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.f2bmp4.videoeditor.R;

/**
 * Keeps the anchored layout fixed and rotates the rotating layout to match a Surface rotation
 * constant.
 */
public class RotatingCameraUi extends FrameLayout {
    private View rotatingView, anchoredView;
    private int orientation = 0;

    /**
     * Request a layout to be run after the current layout phase completes
     */
    private Runnable requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public RotatingCameraUi(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // onLayout dereferences both views, so both ids must be present among the children.
        rotatingView = findViewById(R.id.camera_rotating_ui_layout);
        anchoredView = findViewById(R.id.camera_anchored_ui_layout);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        /*
         Camera's top UI consists of anchored layout (anchored at the top) and rotating layout
         (anchored below the other). This needs to be repositioned after we layout the anchored
         content
        */
        int rotatingTop = (getHeight() - anchoredView.getHeight() - rotatingView.getHeight()) / 2;
        // rotatingTop centers the rotating view in the height left over: with a height of 1000,
        // anchored 100 and rotating 200, it is 350. Any value other than the four constants, such
        // as -1, leaves the current transforms unchanged.
        switch (orientation) {
            case Surface.ROTATION_0:
                // Default settings
                rotatingView.setRotation(0f);
                rotatingView.setTranslationX(0);
                rotatingView.setTranslationY(0);
                break;
            case Surface.ROTATION_90:
                // Rotating by 90 degrees mean 1) rotation, 2) translation to the right (by width of rotating view),
                // 3) and translation down by the part of the height of the rotating view that lies offscreen to the left
                rotatingView.setRotation(90f);
                // The view rotates about its center, so this shifts it toward the right edge.
                // Example: a width of 1080, rotating view 900x200 gives 1080 - 550 = 530.
                rotatingView.setTranslationX(getWidth() - (rotatingView.getWidth() + rotatingView.getHeight()) / 2);
                rotatingView.setTranslationY(rotatingTop);
                break;
            case Surface.ROTATION_180:
                // Rotating by 180 degrees only rotates the view in place, without translation
                rotatingView.setRotation(180f);
                rotatingView.setTranslationX(0);
                rotatingView.setTranslationY(0);
                break;
            case Surface.ROTATION_270:
                // See 90-degree rotation case above
                rotatingView.setRotation(270f);
                // This mirrors the 90-degree case toward the left edge, using the larger of the
                // parent and view widths.
                rotatingView.setTranslationX(-(Math.max(getWidth(), rotatingView.getWidth()) - rotatingView.getHeight()) / 2);
                rotatingView.setTranslationY(rotatingTop);
                break;
        }

        // A further layout pass follows every layout, so width changes made in setOrientation get
        // laid out and positioned.
        post(requestLayoutRunnable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Set current content's orientation
     *
     * @param orientation see Surface constants for rotation
     */
    public void setOrientation(final int orientation) {
        // The field changes only inside the posted runnable, so repeated calls before it runs each
        // post an update.
        if (this.orientation == orientation) {
            // Same orientation. Disregard
            return;
        }

        // Apply the new orientation on the UI thread
        post(new Runnable() {
            @Override
            public void run() {
                RotatingCameraUi.this.orientation = orientation;
                ViewGroup.LayoutParams layoutParams = rotatingView.getLayoutParams();
                // Set width of rotating view so it can be split by rotating the full view
                switch (RotatingCameraUi.this.orientation) {
                    case Surface.ROTATION_0:
                        // Upright, the rotating view spans the full width.
                        layoutParams.width = getWidth();
                        break;
                    case Surface.ROTATION_90:
                        // When turned sideways, the view's width runs vertically, so it takes the
                        // height below the anchored layout.
                        layoutParams.width = getHeight() - anchoredView.getHeight();
                        break;
                    case Surface.ROTATION_180:
                        layoutParams.width = getWidth();
                        break;
                    case Surface.ROTATION_270:
                        layoutParams.width = getHeight() - anchoredView.getHeight();
                        break;
                }
                rotatingView.setLayoutParams(layoutParams);
            }
        });
    }

    public void reapplyOrientation() {
        // Force traversal of rotation procedure by setting current orientation to invalid value
        int reset = orientation;
        orientation = -1;
        setOrientation(reset);
    }
}
