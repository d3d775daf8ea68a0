/*
 * A toggle button whose background image follows its checked state. loadBitmaps decodes a red
 * background, a transparent background and the thumb into fields the inherited ToggleButton uses.
 * getBackgroundBitmap picks between the two backgrounds from the inherited checked flag, and
 * drawToggleState paints the chosen one at the top-left corner.
 */
package com.pribelio.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.f2bmp4.videoeditor.R;

public class ChangingBackgroundToggleButton extends ToggleButton {

    private Bitmap redBackground;
    private Bitmap transparentBackground;

    public ChangingBackgroundToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void loadBitmaps() {
        redBackground = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.on_off_bg_red_b);
        transparentBackground = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.on_off_bg_tr_b);
        thumbBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.on_off_dot_b);
    }

    @Override
    protected Bitmap getBackgroundBitmap() {
        return checked ? redBackground : transparentBackground;
    }

    /**
     * Replaces both state images and invalidates, so the next draw shows the new pair.
     */
    public void setBackgroundResources(int redBgResId, int transparentBgResId) {
        redBackground = BitmapFactory.decodeResource(getContext().getResources(), redBgResId);
        transparentBackground = BitmapFactory.decodeResource(getContext().getResources(), transparentBgResId);
        invalidate();
    }

    @Override
    protected void drawToggleState(Canvas canvas, boolean checked) {
        canvas.drawBitmap(getBackgroundBitmap(), 0, 0, textPaint);
        canvas.save();
    }
}
