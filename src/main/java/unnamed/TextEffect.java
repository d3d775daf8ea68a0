package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;

import com.pribelio.app.ui.widget.StrokeTextView;

/**
 * An animated way of drawing a subtitle's text view. The effect runs on a clock that counts the
 * time left, from duration down to 0 (see TextAnimation); a reverse effect makes the text go away
 * as the clock runs down instead of appearing.
 */
public abstract class TextEffect {

    /** Length of the effect in milliseconds. */
    protected long duration;
    protected boolean reverse;

    protected TextEffect(BaseBuilder<?> builder) {
        this.duration = builder.duration;
        this.reverse = builder.reverse;
    }

    /**
     * Draws the text view for the clock value timeLeft into bounds, the text's box on the canvas.
     * The default draws it through drawHighlight.
     */
    public void draw(Canvas canvas, Long timeLeft, StrokeTextView textView, Rect bounds) {
        drawHighlight(canvas, timeLeft, textView, bounds);
    }

    /**
     * Draws the text with the part the clock has reached set apart; without a highlight of its
     * own the text is drawn whole.
     */
    public void drawHighlight(Canvas canvas, Long timeLeft, StrokeTextView textView, Rect bounds) {
        textView.draw(canvas);
    }

    /**
     * The text view's text laid out as the view wraps it: its paint and width, the given
     * alignment.
     */
    protected StaticLayout createLayout(StrokeTextView textView, Layout.Alignment alignment) {
        return createLayout(textView, alignment, textView.getWidth());
    }

    /**
     * The text laid out to the width of bounds; a null alignment counts as centred.
     */
    protected StaticLayout createLayout(StrokeTextView textView, Layout.Alignment alignment, Rect bounds) {
        return createLayout(textView, alignment, bounds.width());
    }

    private StaticLayout createLayout(StrokeTextView textView, Layout.Alignment alignment, int width) {
        CharSequence text = textView.getText();
        return StaticLayout.Builder.obtain(text, 0, text.length(), textView.getWordsPaint(), Math.max(1, width))
                .setAlignment(alignment != null ? alignment : Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(textView.getSpacingAdd(), textView.getSpacingMult())
                .setIncludePad(true)
                .build();
    }
}
