package com.pribelio.app.ui.editvideo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.f2bmp4.videoeditor.R;

import unnamed.DensityUtil;

/**
 * The row of dots under the edit toolbar: one dot per block of tools, the dot of the block in view
 * drawn in the accent colour.
 */
public class ToolbarBlockDotsView extends View {
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float dotSpacing;

    private int dotCount;
    private int activeDot;

    public ToolbarBlockDotsView(Context context) {
        this(context, null);
    }

    public ToolbarBlockDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotRadius = DensityUtil.dpToPxFloat(3.0F);
        dotSpacing = DensityUtil.dpToPxFloat(10.0F);
        inactivePaint.setColor(Color.GRAY);
        activePaint.setColor(ContextCompat.getColor(context, R.color.color_primary));
    }

    /**
     * Sets the number of dots. The active dot is kept when it still exists, otherwise the last dot
     * becomes active.
     */
    public void setDotCount(int count) {
        dotCount = Math.max(0, count);
        if (activeDot >= dotCount) {
            activeDot = Math.max(0, dotCount - 1);
        }
        requestLayout();
        invalidate();
    }

    public int getDotCount() {
        return dotCount;
    }

    /**
     * Marks the dot at the given index; an index outside 0..count-1 is ignored.
     */
    public void setActiveDot(int index) {
        if (index < 0 || index >= dotCount || index == activeDot) {
            return;
        }
        activeDot = index;
        invalidate();
    }

    public int getActiveDot() {
        return activeDot;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = Math.round(dotCount * dotSpacing) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = Math.round(dotRadius * 2 + dotSpacing) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    /**
     * The dots are centred in the view, dotSpacing apart.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dotCount == 0) {
            return;
        }
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float cy = getPaddingTop() + contentHeight / 2f;
        float startX = getPaddingLeft() + (contentWidth - (dotCount - 1) * dotSpacing) / 2f;
        for (int i = 0; i < dotCount; i++) {
            canvas.drawCircle(startX + i * dotSpacing, cy, dotRadius, i == activeDot ? activePaint : inactivePaint);
        }
    }
}
