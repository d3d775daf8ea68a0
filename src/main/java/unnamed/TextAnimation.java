package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;

import com.pribelio.app.ui.addtext.AnimationType;
import com.pribelio.app.ui.widget.StrokeTextView;

/**
 * The motion of a subtitle (AnimationType), played either as the subtitle comes in (from its
 * start, over getLength) or as it goes out (over the last getLength before its end). Outside the
 * motion the text is drawn as it is. Times are milliseconds from the subtitle's start.
 * <ul>
 * <li>B: the text appears character by character (karaoke);</li>
 * <li>C: at the end the text closes towards its vertical centre line;</li>
 * <li>D: at the end the text is deleted back to front behind a blinking cursor;</li>
 * <li>E: fade in; F: zoom in; G: slide in from the left; H: drop in from the top; I: rise from
 * the bottom; J: spin in.</li>
 * </ul>
 */
public class TextAnimation {

    /** Length of motion B per line of text. */
    public static final long PORTER_DUFF_LINE_DURATION = 600L;
    /** Length of motion D per line of text. */
    public static final long LINE_DURATION = 1000L;
    /** Length of the motions that do not depend on the line count. */
    static final long DEFAULT_LENGTH = 800L;

    private final int type;
    private final long subtitleDuration;
    private final long length;
    private final boolean atEnd;
    private final TextEffect effect;
    private final RectF layerBounds = new RectF();

    private TextAnimation(int type, long subtitleDuration, long length, boolean atEnd, TextEffect effect) {
        this.type = type;
        this.subtitleDuration = subtitleDuration;
        this.length = length;
        this.atEnd = atEnd;
        this.effect = effect;
    }

    /**
     * The motion of animationType for a subtitle of duration ms with the given text and alignment
     * (1 left, 2 right, otherwise centred), lasting animationDuration ms (0: the default length),
     * at most the whole subtitle. Returns null for no motion (ANIMATION_A, an unknown type) or an
     * empty text. The typeface is the one the text view draws with; the motions work on the view.
     */
    public static TextAnimation create(int animationType, int duration, String text, int alignment,
                                       Typeface typeface, long animationDuration) {
        if (animationType == AnimationType.ANIMATION_A.getValue() || text == null || text.isEmpty()) {
            return null;
        }
        long length = animationDuration > 0 ? animationDuration : DEFAULT_LENGTH;
        if (duration > 0 && length > duration) {
            length = duration;
        }
        Layout.Alignment layoutAlignment = alignment == 1 ? Layout.Alignment.ALIGN_NORMAL
                : alignment == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_CENTER;

        if (animationType == AnimationType.ANIMATION_B.getValue()) {
            TextEffect effect = new KaraokeTextEffect.KaraokeBuilder()
                    .setAlignment(layoutAlignment)
                    .setDuration(length)
                    .build();
            return new TextAnimation(animationType, duration, length, false, effect);
        }
        if (animationType == AnimationType.ANIMATION_C.getValue()) {
            TextEffect effect = new CenterRevealEffect.Builder().setDuration(length).build();
            return new TextAnimation(animationType, duration, length, true, effect);
        }
        if (animationType == AnimationType.ANIMATION_D.getValue()) {
            TextEffect effect = new KaraokeTextEffect.KaraokeBuilder()
                    .setAlignment(layoutAlignment)
                    .setDuration(length)
                    .setReverse(true)
                    .build();
            return new TextAnimation(animationType, duration, length, true, effect);
        }
        if (animationType > AnimationType.ANIMATION_D.getValue()
                && animationType <= AnimationType.ANIMATION_J.getValue()) {
            return new TextAnimation(animationType, duration, length, false, null);
        }
        return null;
    }

    /** Length of the motion in ms. */
    public long getLength() {
        return length;
    }

    private long startTime() {
        return atEnd ? Math.max(0, subtitleDuration - length) : 0;
    }

    public boolean isAnimating(long time) {
        long start = startTime();
        return time >= start && time < start + length;
    }

    /** How much of the motion is done at time, 0 to 1. */
    public float getProgress(long time) {
        float progress = (float) (time - startTime()) / length;
        return Math.max(0f, Math.min(1f, progress));
    }

    /**
     * Draws the text view at time into bounds (the text's box on the canvas).
     */
    public void draw(Canvas canvas, long time, StrokeTextView textView, Rect bounds) {
        float progress = getProgress(time);
        if (effect != null) {
            // The effects run on a clock of the time left until the motion ends.
            long timeLeft = Math.round((1f - progress) * length);
            effect.draw(canvas, timeLeft, textView, bounds);
            return;
        }
        if (progress >= 1f) {
            textView.draw(canvas);
            return;
        }
        // Ease out: fast at first, settling at the end.
        float eased = 1f - (1f - progress) * (1f - progress);
        float centerX = bounds.exactCenterX();
        float centerY = bounds.exactCenterY();
        int save = canvas.save();
        if (type == AnimationType.ANIMATION_E.getValue()) {
            layerBounds.set(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.saveLayerAlpha(layerBounds, Math.round(255 * eased));
        } else if (type == AnimationType.ANIMATION_F.getValue()) {
            canvas.scale(eased, eased, centerX, centerY);
        } else if (type == AnimationType.ANIMATION_G.getValue()) {
            canvas.translate(-(1f - eased) * bounds.right, 0f);
        } else if (type == AnimationType.ANIMATION_H.getValue()) {
            canvas.translate(0f, -(1f - eased) * bounds.bottom);
        } else if (type == AnimationType.ANIMATION_I.getValue()) {
            canvas.translate(0f, (1f - eased) * (canvas.getHeight() - bounds.top));
        } else if (type == AnimationType.ANIMATION_J.getValue()) {
            canvas.rotate(-360f * (1f - eased), centerX, centerY);
            canvas.scale(eased, eased, centerX, centerY);
        }
        textView.draw(canvas);
        canvas.restoreToCount(save);
    }
}
