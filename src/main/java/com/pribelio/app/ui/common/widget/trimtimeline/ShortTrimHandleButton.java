/*
 * A trim marker with its parent's geometry, except that 8 dp is taken off the height after the
 * parent constructor sets it.
 */
package com.pribelio.app.ui.common.widget.trimtimeline;

import unnamed.DensityUtil;

public class ShortTrimHandleButton extends TrimPlayheadMarker {
    public ShortTrimHandleButton(HandleSide side, int width, int height, float position, float top) {
        super(side, width, height, position, top);
        this.height -= DensityUtil.dpToPx(8.0f);
    }
}
