/*
 * Draws the text view clipped to a vertical band centred on the given rectangle, whose half-width
 * is proportional to the time left. The Builder creates instances through the private constructor.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.pribelio.app.ui.widget.StrokeTextView;

import java.util.LinkedList;

public class CenterRevealEffect extends TextEffect {

    @Override
    public void draw(Canvas canvas, Long timeLeft, StrokeTextView view, Rect position) {
        // Saving and restoring the canvas keeps this clip from affecting whatever is drawn on the
        // canvas next.
        canvas.save();

        Rect workRect = new Rect();
        float r = position.width() / 2.0f;
        int var = 0;
        // Example: with width 200, r is 100; with duration 1100 and timeLeft 600, var is 100 * 500
        // / 1000 = 50, so the band spans centerX - 50 to centerX + 50. Below 100 ms, var stays 0
        // and the clip is empty.
        if (timeLeft >= 100L) {
            var = (int) (r * ((float) (timeLeft - 100L) / (duration - 100L)));
        }
        workRect.top = position.top;
        workRect.bottom = position.bottom;
        workRect.right = position.centerX() + var;
        workRect.left = position.centerX() - var;

        canvas.clipRect(workRect);
        view.draw(canvas);

        canvas.restore();
    }

    private CenterRevealEffect(Builder builder) {
        super(builder);
        new LinkedList<Integer>();
    }

    public static class Builder extends BaseBuilder<Builder> {
        @Override
        public CenterRevealEffect build() {
            return new CenterRevealEffect(this);
        }
    }
}
