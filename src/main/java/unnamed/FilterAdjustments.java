/*
 * Holds six image adjustment values, each in a Slider with its own numeric range, and converts 0
 * to 100 percentages into those ranges. setValue maps a percentage to a value, and the matching
 * Slider subclass then pushes the new value to the listener. getValue and getPercent read values
 * back, and isModified compares every kind with its default. Sliders start at their kind's
 * default, so isModified is false until a setValue moves one.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class FilterAdjustments {

    private FilterAdjustListener listener;

    /**
     * The constructor fills this with one Slider per AdjustKind, so a lookup for any non-null kind
     * finds an entry.
     */
    private Map<AdjustKind, Slider> adjustments;

    /**
     * Various filter values.
     */
    public enum AdjustKind {
        /**
         * Each default lies inside its Slider's range; as percentages they are 50 for brightness,
         * contrast, saturation and vibrance, and 0 for hue and shadows.
         */
        BRIGHTNESS(0f),
        CONTRAST(1f),
        HUE(0f),
        SATURATION(1f),
        VIBRANCE(0f),
        SHADOWS(0f);

        private final float defaultValue;

        AdjustKind(float defaultValue) {
            this.defaultValue = defaultValue;
        }

        public float getDefaultValue() {
            return defaultValue;
        }
    }

    public FilterAdjustments(FilterAdjustListener listener) {
        this.listener = listener;

        adjustments = new HashMap<>();
        adjustments.put(AdjustKind.BRIGHTNESS, new BrightnessAdjust());
        adjustments.put(AdjustKind.CONTRAST, new ContrastAdjust());
        adjustments.put(AdjustKind.HUE, new HueAdjust());
        adjustments.put(AdjustKind.SATURATION, new SaturationAdjust());
        adjustments.put(AdjustKind.VIBRANCE, new VibranceAdjust());
        adjustments.put(AdjustKind.SHADOWS, new ShadowsAdjust());
    }

    public float getValue(AdjustKind kind) {
        return adjustments.get(kind).getValue();
    }

    /**
     * The listener is called synchronously from setPercent, so a null listener makes this throw
     * NullPointerException.
     */
    public void setValue(AdjustKind kind, int percentage) {
        Slider item = adjustments.get(kind);
        item.setPercent(percentage);
    }

    public int getPercent(AdjustKind kind) {
        return adjustments.get(kind).getPercentValue();
    }

    public boolean isModified() {
        for (AdjustKind kind : AdjustKind.values()) {
            // Uses exact float comparison: a kind counts as unchanged only when its value equals
            // the default exactly. For example, brightness set to 50 gives -0.25 + 0.5 * 50 / 100
            // = 0.
            if (getValue(kind) != kind.getDefaultValue()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Non-static, so the subclasses can reach the enclosing instance's listener.
     */
    private class Slider {

        private float min;
        private float max;
        private float value;

        public Slider(float min, float max, float initValue) {
            this.value = initValue;
            this.min = min;
            this.max = max;
        }

        public void setPercent(int percentage) {
            // Percentages are not clamped, so 150 on contrast, whose range is 0.5 to 1.5, yields
            // 2.0.
            value = percentToValue(percentage, min, max);
        }

        public int getPercentValue() {
            // Contrast 1.0 gives (1.0 - 0.5) * 100 / 1.0 = 50; fractional results are truncated
            // toward zero, not rounded.
            return (int) ((value - min) * 100 / (max - min));
        }

        public float getValue() {
            return value;
        }

        private float percentToValue(int percentage, float min, float max) {
            return min + (max - min) * percentage / 100f;
        }

        public void init(AdjustKind kind) {
        }
    }

    private class BrightnessAdjust extends Slider {

        public BrightnessAdjust() {
            super(-0.25f, 0.25f, AdjustKind.BRIGHTNESS.getDefaultValue());
            init(AdjustKind.BRIGHTNESS);
        }

        @Override
        public void setPercent(int percent) {
            super.setPercent(percent);
            // The value is stored before the listener is told, so a listener that reads getValue
            // sees the new value.
            listener.setBrightness(getValue());
        }
    }

    private class ContrastAdjust extends Slider {

        public ContrastAdjust() {
            super(0.5f, 1.5f, AdjustKind.CONTRAST.getDefaultValue());
            init(AdjustKind.CONTRAST);
        }

        @Override
        public void setPercent(int percent) {
            super.setPercent(percent);
            listener.setContrast(getValue());
        }
    }

    private class HueAdjust extends Slider {

        public HueAdjust() {
            super(0f, 360f, AdjustKind.HUE.getDefaultValue());
            init(AdjustKind.HUE);
        }

        @Override
        public void setPercent(int percent) {
            super.setPercent(percent);
            listener.setHue(getValue());
        }
    }

    private class SaturationAdjust extends Slider {

        public SaturationAdjust() {
            super(0f, 2f, AdjustKind.SATURATION.getDefaultValue());
            init(AdjustKind.SATURATION);
        }

        @Override
        public void setPercent(int percent) {
            super.setPercent(percent);
            listener.setSaturation(getValue());
        }
    }

    private class VibranceAdjust extends Slider {

        public VibranceAdjust() {
            super(-0.3f, 0.3f, AdjustKind.VIBRANCE.getDefaultValue());
            init(AdjustKind.VIBRANCE);
        }

        @Override
        public void setPercent(int percent) {
            super.setPercent(percent);
            listener.setVibrance(getValue());
        }
    }

    private class ShadowsAdjust extends Slider {

        public ShadowsAdjust() {
            super(0f, 1f, AdjustKind.SHADOWS.getDefaultValue());
            init(AdjustKind.SHADOWS);
        }

        @Override
        public void setPercent(int percent) {
            super.setPercent(percent);
            listener.setShadows(getValue());
        }
    }
}
