/*
 * Draws a rule-of-thirds overlay. onDraw places two vertical and two horizontal 4-pixel bars at
 * one and two thirds of the measured size. drawRect then paints each bar twice with one shared
 * Paint, first filled with the translucent colour and then outlined with the border colour.
 */
package com.pribelio.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.f2bmp4.videoeditor.R;

public class CameraGrid extends View {

    private Paint strokePaint;
    private Rect rect;
    private int borderColor;
    private int fillColor;

    public CameraGrid(Context context) {
        super(context);
        initResources(context);
    }

    public CameraGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    public CameraGrid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources(context);
    }

    private void initResources(Context context) {
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(2f);

        rect = new Rect();

        borderColor = context.getResources().getColor(R.color.gray_border);
        fillColor = context.getResources().getColor(R.color.gray_transparent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int step1 = width / 3;
        int step2 = height / 3;
        // Each bar starts 2 pixels before its third, so it is centred on it. Width 300 gives step1
        // 100, so the vertical bars span x 98–102 and 198–202. Integer division drops remainders,
        // so width 301 still gives 100.
        final int lineWidth = 4;

        for (int i = 0; i < 2; i++) {
            int left = step1 * (i + 1) - 2;
            rect.set(left, 0, left + lineWidth, height);
            drawRect(canvas);
        }

        for (int i = 0; i < 2; i++) {
            int top = step2 * (i + 1) - 2;
            rect.set(0, top, width, top + lineWidth);
            drawRect(canvas);
        }
    }

    /**
     * The style and colour are set on every call because one Paint serves both passes.
     */
    private void drawRect(Canvas canvas) {
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(fillColor);
        canvas.drawRect(rect, strokePaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(borderColor);
        canvas.drawRect(rect, strokePaint);
    }
}
