package com.pribelio.app.ui.common.widget.trimtimeline;

import unnamed.DensityUtil;

/**
 * Same handle, drawn 8dp shorter; the hit box shrinks with it.
 */
public class ShortTrimHandleButton extends TrimPlayheadMarker {
    public ShortTrimHandleButton(HandleSide handleSide, int i, int i2, float f, float f2) {
        super(handleSide, i, i2, f, f2);
        this.height -= DensityUtil.dpToPx(8.0f);
    }
}
