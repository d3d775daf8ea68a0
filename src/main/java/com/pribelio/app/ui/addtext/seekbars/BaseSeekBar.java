/*
 * Abstract vertical slider view that reads a thumb radius from XML attributes (120 px by default),
 * derives the track length from it, measures its width as twice the radius and draws a track
 * bitmap down its middle. Subclasses must assign sliderBitmap, normally in onSizeChanged, before
 * the first onDraw, because it is drawn without a null check.
 */
package com.pribelio.app.ui.addtext.seekbars;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pribelio.app.Styleables;

public abstract class BaseSeekBar extends View {

    /**
     * Stays 0 when the one-argument constructor is used, because only the attribute constructors
     * call readAttributes; the view then measures 0 px wide.
     */
    float thumbRadius;
    int sliderLength;
    Paint paint = new Paint();
    Bitmap sliderBitmap;

    public BaseSeekBar(Context context) {
        super(context);
    }

    public BaseSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(attrs);
    }

    public BaseSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(attrs);
    }

    public BaseSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        readAttributes(attrs);
    }


    void readAttributes(AttributeSet attrs){
        if (attrs != null){
            TypedArray ta = getContext().obtainStyledAttributes(attrs, Styleables.BaseSeekBar);
            thumbRadius = ta.getDimensionPixelSize(0, 120);
            // The track is narrower than the thumb, for example a 120 px radius gives 120 / 1.25 =
            // 96 px.
            sliderLength = (int) (thumbRadius / 1.25);
            ta.recycle();
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // With the width fixed at 2 * thumbRadius, x = thumbRadius is the midline, and starting y
        // at thumbRadius leaves room for the thumb above the track.
        canvas.drawBitmap(sliderBitmap,
                thumbRadius - sliderBitmap.getWidth() / 2,
                thumbRadius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width depends only on the thumb radius, while the height follows the parent's measure
        // spec.
        setMeasuredDimension((int) (thumbRadius * 2), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }
}
