package com.pribelio.app;

import com.f2bmp4.videoeditor.R;

/**
 * Attribute arrays of the app's custom views, for obtainStyledAttributes. The views read the
 * returned TypedArray by index, so each array keeps the order of its declare-styleable in
 * res/values/attrs.xml.
 */
public final class Styleables {

    /** Index 0: thumb radius. */
    public static final int[] BaseSeekBar = R.styleable.BaseSeekBar;

    /** Index 1: label, 2: label color resource, 3: label text size. */
    public static final int[] SettingsCheckBox = R.styleable.SettingsCheckBox;

    /** Index 0: title text. */
    public static final int[] CollapsableListView = R.styleable.CollapsableListView;

    /** Index 14: typeface path in the assets. */
    public static final int[] TextAppearance = R.styleable.GeneralTextAppearance;

    private Styleables() {
    }
}
