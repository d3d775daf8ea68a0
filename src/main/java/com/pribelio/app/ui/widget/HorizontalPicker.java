/*
 * Touch and drawing share three fields: selectedItem, dragOffset and dragging. onTouchEvent
 * records the press point, turns movement past the touch slop into a drag, and stores the finger's
 * shift in dragOffset, which onDraw adds to every label's position. On release, the drag distance
 * or the tap position is converted into an item index, clamped to the labels, and passed to
 * select. select redraws and calls the listener only when the index differs from the current one.
 */
package com.pribelio.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A row of labels (from android:entries) with the selected one in the middle. Swiping moves the
 * row; on release it settles on the label nearest the middle, and a tap on a label picks it.
 * The listener hears only choices made by touch, not setSelectedItem.
 */
public class HorizontalPicker extends View {
    /**
     * The width is split into this many equal slots, one label per slot, so the selected label
     * sits in the middle slot.
     */
    private static final int VISIBLE_ITEMS = 3;

    private CharSequence[] values = new CharSequence[0];
    private int selectedItem;
    private OnItemSelectedListener listener;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX;
    /**
     * Horizontal pixels the whole row is shifted by the running drag; 0 when no drag is in
     * progress.
     */
    private float dragOffset;
    private boolean dragging;

    public HorizontalPicker(Context context) {
        this(context, null);
    }

    public HorizontalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // Only android:entries is read, so it is index 0 of the returned array.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
            CharSequence[] entries = a.getTextArray(0);
            if (entries != null) {
                values = entries;
            }
            a.recycle();
        }
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.LTGRAY);
        // Copying first gives the selected label the same size and centre alignment; only the
        // colour and boldness differ.
        selectedPaint.set(textPaint);
        selectedPaint.setColor(Color.WHITE);
        selectedPaint.setFakeBoldText(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows item index in the middle without calling the listener. An index outside the labels is
     * clamped.
     */
    public void setSelectedItem(int index) {
        selectedItem = clamp(index);
        dragOffset = 0;
        invalidate();
    }

    private int clamp(int index) {
        // With no labels this is max(0, min(-1, index)), which gives 0, so selectedItem stays 0
        // and onDraw draws nothing.
        return Math.max(0, Math.min(values.length - 1, index));
    }

    private float getItemWidth() {
        return getWidth() / (float) VISIBLE_ITEMS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // One line of text, plus the vertical padding, plus 16dp of room.
        int wanted = (int) Math.ceil(fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom()
                + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemWidth = getItemWidth();
        float centerX = getWidth() / 2f;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Moves the baseline so the text's ascent-to-descent box is centred vertically.
        float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        for (int i = 0; i < values.length; i++) {
            // Example: width 300 gives itemWidth 100 and centerX 150; with selectedItem 2 and
            // dragOffset -40, label 3 is centred at 150 + 100 - 40 = 210.
            float x = centerX + (i - selectedItem) * itemWidth + dragOffset;
            if (x < -itemWidth || x > getWidth() + itemWidth) {
                continue;
            }
            // During a drag every label uses the plain paint.
            canvas.drawText(values[i].toString(), x, baseline, i == selectedItem && !dragging ? selectedPaint : textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false to ACTION_DOWN means this view receives no further events of that
        // gesture.
        if (!isEnabled() || values.length == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragging = false;
                dragOffset = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    dragOffset = event.getX() - downX;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP: {
                int target;
                // Example: with itemWidth 100, dragOffset -160 rounds to -2 slots, so selectedItem
                // + 2 becomes the target.
                if (dragging) {
                    // The row moved by dragOffset, so the label now nearest the middle wins.
                    target = clamp(selectedItem - Math.round(dragOffset / getItemWidth()));
                } else {
                    // A tap selects the slot touched: at x 260 in a 300-pixel view, (260 - 150) /
                    // 100 rounds to 1, the next label.
                    target = clamp(selectedItem + Math.round((event.getX() - getWidth() / 2f) / getItemWidth()));
                }
                dragging = false;
                dragOffset = 0;
                select(target);
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                dragOffset = 0;
                invalidate();
                return true;
        }
        return false;
    }

    private void select(int index) {
        // Redraws even without a change, which clears the drag's offset on screen.
        boolean changed = index != selectedItem;
        selectedItem = index;
        invalidate();
        if (changed && listener != null) {
            listener.onItemSelected(index);
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }
}
