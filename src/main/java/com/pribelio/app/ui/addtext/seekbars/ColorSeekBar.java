/*
 * Vertical colour picker. A touch position becomes a value from 0 at the bottom to 1 at the top,
 * which is turned into a colour by linear interpolation across eight stops, with 15 px zones at
 * the ends snapping to white at the top and black at the bottom. onSizeChanged scales the track
 * image and places the thumb from current. onTouchEvent clamps the touch into the track, notifies
 * the listener and invalidates, and onDraw paints the track, a white ring and a coloured inner
 * disc at sliderY, then writes the drawn value back into current.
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

public class ColorSeekBar extends BaseSeekBar {

    /**
     * Entries are 0xRRGGBB with no alpha; colorAt reads only the RGB channels and Color.rgb
     * rebuilds an opaque colour. colors[i] pairs with positions[i].
     */
    int[] colors = new int[] {0X000000, 0XDF4600, 0XD7D500, 0X71C70E, 0X56B4C3, 0X40339D, 0XCC0C40, 0XFFFFFF};

    /**
     * Ascending stops from 0 to 1; colorAt's search relies on this order.
     */
    float[] positions = new float[] {0.0f, 0.14f, 0.28f, 0.42f, 0.58f, 0.72f, 0.86f, 1.0f};

    /**
     * sliderY stays -1 until the first onSizeChanged, so no thumb is drawn before layout; current
     * is the fraction measured from the bottom.
     */
    float sliderY = -1, current = 0.5f;

    Bitmap sliderImage = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.color_seekbar_slider);
    Paint paint2 = new Paint();

    ColorChangedListener changedListener;

    public ColorSeekBar(Context context) {
        super(context);

        initPaint();
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaint();
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initPaint();
    }

    void initPaint(){

        paint2.setAntiAlias(true);
    }

    public float getCurrent() {
        return current;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // kx shrinks the image width to sliderLength and ky stretches its height to the track
        // height h - 2r, for example 1000 - 240 = 760 px for r = 120.
        float kx = (float) sliderLength / sliderImage.getWidth();
        float ky = (h - thumbRadius * 2) / (float) sliderImage.getHeight();

        // Inverts the value mapping: current 0.5, h 1000, r 120 gives 0.5 * 760 + 120 = 500.
        sliderY = (1f - current) * (getHeight() - thumbRadius * 2) + thumbRadius;

        // The width is held at least 1 px because createScaledBitmap rejects a zero width.
        sliderBitmap = Bitmap.createScaledBitmap(sliderImage, Math.max(1, (int) (sliderImage.getWidth() * kx)),(int) (sliderImage.getHeight() * ky), true);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.drawBitmap(sliderBitmap,
                thumbRadius - sliderBitmap.getWidth() / 2,
                thumbRadius, paint2);

        paint2.setColor(Color.WHITE);

        if (sliderY >= 0) {
            canvas.drawCircle(getWidth() / 2, sliderY, thumbRadius, paint2);

            // near the ends the thumb snaps to pure white or black
            if (sliderY < thumbRadius + 15) {
                paint2.setColor(Color.WHITE);
                current = 1;
            } else if (sliderY > getHeight() - thumbRadius - (15)) {
                paint2.setColor(Color.BLACK);
                current = 0;
            } else {
                // Value is 1 - (sliderY - r) / (h - 2r); with sliderY 500, r 120, h 1000 that is 1
                // - 380/760 = 0.5, interpolated to a colour.
                paint2.setColor(colorAt(1 - (sliderY - thumbRadius) / (getHeight() - thumbRadius * 2)));
                // current therefore follows the thumb only after a redraw, so getCurrent may lag a
                // touch until onDraw runs.
                current = 1 - (sliderY - thumbRadius) / (getHeight() - thumbRadius * 2);
            }

            // The smaller 0.87 radius leaves the earlier white circle visible as a ring around the
            // colour.
            canvas.drawCircle(getWidth() / 2, sliderY, thumbRadius * 0.87f, paint2);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Clamping to [r, h - r] keeps the whole thumb inside the view.
            sliderY = Math.max(event.getY(), thumbRadius);
            sliderY = Math.min(sliderY, getHeight() - thumbRadius);

            if (changedListener != null) {
                // Uses the same 15 px snapping zones as onDraw, so the reported colour matches the
                // drawn one.
                if (sliderY < thumbRadius + 15){
                    changedListener.onColorChanged(Color.WHITE);
                } else if (sliderY > getHeight() - thumbRadius - (15)){
                    changedListener.onColorChanged(Color.BLACK);
                } else {
                    changedListener.onColorChanged(colorAt(1 - (sliderY - thumbRadius) / (getHeight() - thumbRadius * 2)));
                }

            }

            invalidate();
        }

        // Consuming every event, including ACTION_DOWN, is what makes the view receive the
        // following ACTION_MOVE events.
        return true;
    }

    public void setChangedListener(ColorChangedListener changedListener) {
        this.changedListener = changedListener;
    }

    public void setCurrent(float current) {
        // Only stored: sliderY is derived from it in onSizeChanged, so a later call neither moves
        // the thumb nor redraws until the size changes.
        this.current = current;
    }

    /**
     * Callers pass only values from the middle zone, strictly between 0 and 1, so the search below
     * stops at an index from 1 to 7 and i - 1 is a valid lower stop.
     */
    private int colorAt(float position) {
        int i = 0;
        for (; i < positions.length; i++) {
            if (position < positions[i]) {
                break;
            }
        }
        if (i == positions.length) {
            i = 0;
        }

        // Example: position 0.07 lies between 0.0 (red 0) and 0.14 (red 0xDF = 223); fraction 0.07
        // / 0.14 = 0.5 gives 0 + 0.5 * 223 = 111.5, truncated to 111 and clamped to 0..255.
        int red = Math.max(0, Math.min(255, (int)((                         //interpolate from 0-255
                        Color.red(colors[i-1]) +                    //start with first color
                                ((position - positions[i-1])            //substract position of previous stop
                                        /
                                        (positions[i] - positions[i-1]) //interval between neighbouring stops
                                ) * (Color.red(colors[i]) - Color.red(colors[i-1])) //fraction * difference
                ))));

        int green = Math.max(0, Math.min(255, (int)((                        //interpolate from 0-255
                        Color.green(colors[i-1]) +                    //start with first color
                                ((position - positions[i-1])             //substract position of previous stop
                                        /
                                        (positions[i] - positions[i-1])  //interval between neighbouring stops
                                ) * (Color.green(colors[i]) - Color.green(colors[i-1]))   //fraction * difference
                ))));

        int blue = Math.max(0, Math.min(255, (int)((                        //interpolate from 0-255
                        Color.blue(colors[i-1]) +                    //start with first color
                                ((position - positions[i-1])             //substract position of previous stop
                                        /
                                        (positions[i] - positions[i-1])  //interval between neighbouring stops
                                ) * (Color.blue(colors[i]) - Color.blue(colors[i-1]))   //fraction * difference
                ))));

        return Color.rgb(red, green, blue);
    }

    /**
     * Receives an opaque colour each time a touch moves the thumb.
     */
    public static abstract class ColorChangedListener{

        public abstract void onColorChanged(int color);
    }
}
