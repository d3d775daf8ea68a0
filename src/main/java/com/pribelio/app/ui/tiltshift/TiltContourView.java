/*
 * Draws a yellow outline over the video preview that shows where the tilt-shift effect sits: a
 * small center circle with horizontal guide lines and arrow marks for linear and mirror modes, or
 * a center circle, a radius circle and arrow marks for radial mode. Center, radius, angle and mode
 * are kept in normalized form and pushed in through the setters, which the tilt-shift fragment's
 * touch handler calls as the user drags, pinches and rotates. Every setter except setWidth and
 * setHeight calls invalidate, so draw runs again and turns the normalized values into pixels for
 * the current frame size.
 */
package com.pribelio.app.ui.tiltshift;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import unnamed.TiltShiftFilter;

public class TiltContourView extends View {

    /**
     * Stroke-only paint, set up once in initPaint and reused for every shape drawn.
     */
    private Paint mPaint = new Paint();

    /**
     * Pixel size of the video frame being outlined; while it is zero, draw falls back to the
     * canvas size and the frame is treated as filling the canvas.
     */
    float width;
    float height;

    /**
     * Selected mode; with NONE nothing is drawn between save and restore.
     */
    TiltShiftFilter.Mode effect = TiltShiftFilter.Mode.NONE;
    /**
     * Normalized center (0..1 on each axis) with y counted from the bottom, which is why draw uses
     * (1 - y); initPaint moves it to the middle.
     */
    PointF center = new PointF(0f, 0f);
    /**
     * Normalized radius as a fraction of canvas height; the fragment clamps it to 0.1..1 before
     * calling setRadius.
     */
    float radius = 0.25f;
    /**
     * Rotation in degrees, built up by setAngle adding each change rather than replacing the
     * value.
     */
    float angle = 0f;

    public TiltContourView(Context context) {
        super(context);
        initPaint();
    }

    public TiltContourView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public TiltContourView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Shared by all three constructors, so the paint and the centered start point are the same
     * however the view is inflated.
     */
    void initPaint(){
        mPaint.setColor(Color.YELLOW);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3f);
        center.x = 0.5f;
        center.y = 0.5f;
    }

    @Override
    public void draw (Canvas canvas){
        super.draw(canvas);

        // Lazy fallback: keeps any size set earlier through setWidth or setHeight and uses the
        // canvas size only while none is known.
        if(width == 0){
            width = canvas.getWidth();
        }
        if(height == 0){
            height = canvas.getHeight();
        }

        // Pixel center inside the frame, without offsets; for center (0.5, 0.25) in an 800 px tall
        // frame, centerY = 0.75 * 800 = 600, near the bottom.
        float centerX = center.x * width;
        float centerY = (1 - center.y) * height;
        // Pixel radius from the normalized radius minus a fixed fraction, scaled by canvas height;
        // radius 0.25 on a 1000 px canvas gives (0.25 - 0.046875) * 1000 = 203.125 px.
        float radiusPx = (radius - 0.046875f) * canvas.getHeight();
        // Fixed pixel size used as the center circle's radius and as the half-width of the arrow
        // marks and of the gap in the horizontal line.
        float staticLineOffset = 50;

        // Paired with restore at the end, so the rotation below applies only to this outline and
        // not to later drawing on the canvas.
        canvas.save();

        // Offsets center a frame smaller than the canvas; when width and height fell back to the
        // canvas size, both are zero.
        int xOffset = (int)((canvas.getWidth() - width)/2);
        int yOffset = (int)((canvas.getHeight() - height)/2);

        // The outline is rotated about its center in every mode but radial, where a circle would
        // look the same at any angle.
        if(effect != TiltShiftFilter.Mode.RADIAL){
            canvas.rotate(-angle, xOffset + center.x * width, yOffset + (1 - center.y) * height);
        }

        if(effect != TiltShiftFilter.Mode.NONE){
            //draw center circle
            canvas.drawCircle(xOffset + center.x * width,yOffset + (1 - center.y) * height,staticLineOffset, mPaint);

            // For radial mode the center is rebuilt with the offsets included, and the arrow marks
            // are placed just outside the radius circle above and below it.
            if(effect == TiltShiftFilter.Mode.RADIAL){
                centerX = xOffset + center.x * width;
                centerY = yOffset + (1 - center.y) * height;

                //top left line
                canvas.drawLine(centerX - staticLineOffset, centerY - radiusPx - staticLineOffset,
                        centerX,
                        centerY - radiusPx - staticLineOffset - (height * 0.0234375f),
                        mPaint);

                //top right line
                canvas.drawLine(centerX, centerY - radiusPx - staticLineOffset - (height * 0.0234375f),
                        centerX +staticLineOffset, centerY - radiusPx - staticLineOffset,
                        mPaint);

                //bottom left line
                canvas.drawLine(centerX -staticLineOffset, centerY + radiusPx + staticLineOffset,
                        centerX,
                        centerY + radiusPx + staticLineOffset + (height * 0.0234375f),
                        mPaint);

                //bottom right line
                canvas.drawLine(centerX,
                        centerY + radiusPx + staticLineOffset + (height * 0.0234375f),
                        centerX +staticLineOffset, centerY + radiusPx + staticLineOffset,
                        mPaint);

            }
        }

        // Linear and mirror draw the same shape: a horizontal line through the center with a gap
        // for the center circle, reaching out to twice the canvas width so it still spans the view
        // when rotated, plus arrow marks 100 px above and below.
        switch (effect){
            case NONE:
                break;
            case MIRROR:
            case LINEAR:

                //left hor. line
                canvas.drawLine(-canvas.getWidth() * 2, yOffset + centerY,
                        xOffset + centerX - staticLineOffset, yOffset + centerY,
                        mPaint);

                //right hor. line
                canvas.drawLine(xOffset + centerX + staticLineOffset, yOffset + centerY,
                        canvas.getWidth() * 2, yOffset + centerY,
                        mPaint);

                //top left line
                canvas.drawLine(xOffset + centerX - staticLineOffset, yOffset + centerY - 100,
                        xOffset +  centerX,
                        yOffset + centerY - 100 - (canvas.getHeight() * 0.0234375f),
                        mPaint);

                //top right line
                canvas.drawLine(xOffset + centerX, yOffset + centerY - 100 - (canvas.getHeight() * 0.0234375f),
                        xOffset +  centerX + staticLineOffset, yOffset + centerY - 100,
                        mPaint);

                //bottom left line
                canvas.drawLine(xOffset + centerX - staticLineOffset, yOffset + centerY + 100,
                        xOffset + centerX,
                        yOffset + centerY + 100 + (canvas.getHeight() * 0.0234375f),
                        mPaint);

                //bottom right line
                canvas.drawLine(xOffset + centerX,
                        yOffset + centerY + 100 + (canvas.getHeight() * 0.0234375f),
                        xOffset + centerX + staticLineOffset, yOffset + centerY + 100,
                        mPaint);
                break;

            // The radius circle uses the same formula as radiusPx, drawn at the offset center.
            case RADIAL:
                //draw circle
                canvas.drawCircle(xOffset + center.x * width,yOffset + (1 - center.y) * height,
                        (radius - 0.046875f) * canvas.getHeight(), mPaint);

                break;
        }
        canvas.restore();
    }

    /**
     * Takes radians, converts them to degrees and adds them to the current angle, so callers pass
     * a change and not an absolute angle; a 10° rotate gesture arrives as about 0.1745 rad and
     * adds 10° back.
     */
    public void setAngle(float angle){
        this.angle += (float) Math.toDegrees(angle);
        invalidate();
    }

    public void setCenter(float x, float y){
        this.center.x = x;
        this.center.y = y;
        invalidate();
    }

    /**
     * Does not invalidate; the new size is used the next time draw runs.
     */
    public void setHeight(float height) {
        this.height = height;
    }

    public void setRadius(float radius){
        this.radius = radius;
        invalidate();
    }

    public void setTiltShiftEffect(TiltShiftFilter.Mode mode){
        effect = mode;
        invalidate();
    }

    /**
     * Like setHeight, this takes effect only at the next redraw.
     */
    public void setWidth(float width) {
        this.width = width;
    }
}
