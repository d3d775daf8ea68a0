/*
 * Draws a trim-timeline playhead: a vertical line with a round knob, in a highlight colour that
 * turns gray when the marker is set not visible. The constructor builds all paints and sizes once.
 * drawHandle then paints at the base position or at any x the caller gives. When the handle is
 * shown and touched, a wider white line and a larger white circle are drawn first, giving the
 * coloured line and knob a white halo.
 */
package com.pribelio.app.ui.common.widget.trimtimeline;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import unnamed.DensityUtil;

public class TrimPlayheadMarker extends TrimHandleBase {

    private boolean showHandle = true;

    private Paint circlePaint;
    private float circleRadius;
    private Paint fillPaint;
    private Paint strokePaint;
    private int highlightColor;
    private float circleY;
    private float outerCircleRadius;
    private Paint outlinePaint;
    private float lineExtension;

    public TrimPlayheadMarker(HandleSide side, int unusedWidth, int height, float position, float top) {
        // The width argument is not forwarded; the base always receives 0.
        super(side, 0, height, position, top);

        // The knob sits on the bottom edge for a RIGHT-side marker and on the top edge otherwise;
        // this reads base fields, so it must follow the super call.
        circleY = side == HandleSide.RIGHT ? this.top + this.height : this.top;
        circleRadius = DensityUtil.dpToPx(8f);
        highlightColor = Color.rgb(0xf1, 0xc1, 0);

        fillPaint = new Paint();
        fillPaint.setColor(highlightColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setColor(highlightColor);
        strokePaint.setStrokeWidth(DensityUtil.dpToPx(2.5f));
        strokePaint.setStyle(Paint.Style.STROKE);

        circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);

        // The halo circle is 1.8 converted units larger than the knob, leaving a white ring around
        // it.
        outerCircleRadius = circleRadius + DensityUtil.dpToPx(1.8f);

        outlinePaint = new Paint();
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(DensityUtil.dpToPx(5.5f));

        lineExtension = DensityUtil.dpToPx(2f);
    }

    @Override
    protected void drawHandle(Canvas canvas) {
        drawHandle(canvas, position);
    }

    public void setShowHandle(boolean visible) {
        showHandle = visible;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        // Only the coloured paints switch to gray; the white halo paints keep their colour.
        strokePaint.setColor(visible ? highlightColor : Color.GRAY);
        fillPaint.setColor(visible ? highlightColor : Color.GRAY);
    }

    /**
     * Applies the colours of the current visibility again.
     */
    public void refresh() {
        setVisible(isShown());
    }

    public void drawHandle(Canvas canvas, float cx) {
        if (showHandle && touched) {
            // This is drawn before the coloured line so it stays underneath. It extends
            // lineExtension past both ends and is 5.5 wide against 2.5, so it shows as a white
            // border on each side.
            canvas.drawLine(cx, top - lineExtension, cx, top + height + lineExtension, outlinePaint);
            canvas.drawCircle(cx, circleY, outerCircleRadius, circlePaint);
        }

        canvas.drawLine(cx, top, cx, top + height, strokePaint);
        canvas.drawCircle(cx, circleY, circleRadius, fillPaint);
    }
}
