package com.pribelio.app.ui.addtext;

/**
 * The motions a subtitle can have. The value is what SubtitleData stores in its animation column,
 * so the numbers must not change. ANIMATION_A (0) is no motion, the default of a new subtitle.
 */
public enum AnimationType {
    ANIMATION_A(0),
    ANIMATION_B(1),
    ANIMATION_C(2),
    ANIMATION_D(3),
    ANIMATION_E(4),
    ANIMATION_F(5),
    ANIMATION_G(6),
    ANIMATION_H(7),
    ANIMATION_I(8),
    ANIMATION_J(9);

    private final int value;

    AnimationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
