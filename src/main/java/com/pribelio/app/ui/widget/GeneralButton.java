/*
 * A button that takes its typeface from layout attributes. Both constructors need an AttributeSet,
 * so it is built from XML. Each constructor calls applyTypeface after the superclass setup has
 * run.
 */
package com.pribelio.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.Styleables;

import unnamed.TypefaceCache;

public class GeneralButton extends AppCompatButton {

    public GeneralButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(attrs);
    }

    public GeneralButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(attrs);
    }

    /**
     * Starts from the typeface_bold string and keeps the last matching font attribute value if the
     * layout sets one. The TypedArray is recycled before the font is loaded through TypefaceCache.
     */
    private void applyTypeface(AttributeSet attrs) {
        String fontPath = getContext().getString(R.string.typeface_bold);
        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.TextAppearance);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            // index of the font attribute
            if (attr == 14) {
                fontPath = a.getString(attr);
            }
        }
        a.recycle();

        setTypeface(TypefaceCache.loadTypeface(getContext(), fontPath));
    }
}
