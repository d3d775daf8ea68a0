/*
 * Vertical slider reporting a fraction from 0 at the bottom to 1 at the top of its track, laid out
 * like the colour slider. onSizeChanged scales the track image and places the thumb from current,
 * onTouchEvent clamps the touch and reports the value, and onDraw draws the track and a plain
 * white thumb. Nothing here writes back to current, so it holds only what setCurrent last set.
 */
package com.pribelio.app.ui.addtext.seekbars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.f2bmp4.videoeditor.R;

public class RadiusSeekBar extends BaseSeekBar {

    /**
     * sliderY -1 marks "not laid out yet" and suppresses the thumb in onDraw.
     */
    float sliderY = -1, current = 0.5f;

    Bitmap sliderImage = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.radius_seekbar_slider);
    Paint paint3 = new Paint();
    RadiusChangedListener changedListener;

    public RadiusSeekBar(Context context) {
        super(context);

        initPaint();
    }

    public RadiusSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }

    public RadiusSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaint();
    }

    public RadiusSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initPaint();
    }

    void initPaint(){

        paint3.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float kx = (float) sliderLength / sliderImage.getWidth();
        float ky = (h - thumbRadius * 2) / (float) sliderImage.getHeight();

        // For example current 0.25, h 1000, r 120 gives 0.75 * 760 + 120 = 690.
        sliderY = (1f - current) * (getHeight() - thumbRadius * 2) + thumbRadius;

        sliderBitmap = Bitmap.createScaledBitmap(sliderImage, Math.max(1, (int) (sliderImage.getWidth() * kx)),(int) (sliderImage.getHeight() * ky), true);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {

        canvas.drawBitmap(sliderBitmap,
                thumbRadius - sliderBitmap.getWidth() / 2,
                thumbRadius, paint3);

        // Skips the thumb until onSizeChanged has positioned it.
        if (sliderY >= 0) {
            paint3.setColor(Color.WHITE);
            canvas.drawCircle(getWidth() / 2, sliderY, thumbRadius, paint3);

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            sliderY = Math.max(event.getY(), thumbRadius);
            sliderY = Math.min(sliderY, getHeight() - thumbRadius);

            if (changedListener != null) {
                // No snapping zones here: the top of the track (sliderY = r) reports 1 and the
                // bottom (sliderY = h - r) reports 0; with h 1000, r 120, a touch at 310 gives 1 -
                // 190/760 = 0.75.
                changedListener.onRadiusChanged(1 - (sliderY - thumbRadius) / (getHeight() - thumbRadius * 2));
            }

            invalidate();
        }

        // Returning true for every event keeps the move events of the gesture coming.
        return true;
    }

    public void setChangedListener(RadiusChangedListener changedListener) {
        this.changedListener = changedListener;
    }

    public void setCurrent(float current) {
        // Read only in onSizeChanged, so it must be set before layout to place the thumb.
        this.current = current;
    }

    public static abstract class RadiusChangedListener{

        /**
         * position is within 0..1 because the touch is clamped to the track first.
         */
        public abstract void onRadiusChanged(float position);
    }
}
