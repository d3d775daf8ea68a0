/*
 * Draws a text view as a karaoke-style reveal over the effect's duration, giving each character of
 * the wrapped text an equal share of the time after offsetMillis. drawHighlight maps the current
 * time to a focused line and a character in it. When reverse is set, it draws earlier lines in one
 * pass and the focused line up to that character in a second, by swapping alpha spans, and places
 * a blinking cursor after the revealed text. Without reverse no spans are set and the whole view
 * is drawn once time passes the offset.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

import com.pribelio.app.ui.widget.StrokeTextView;

public class KaraokeTextEffect extends TextEffect {

    /**
     * Delay before the first character is revealed; it is subtracted from elapsed time and from
     * the duration shared among characters.
     */
    public static Long offsetMillis = 100l;
    private Paint cursorPaint;
    private Rect cursorRect;
    private boolean allHighlighted = false;
    private long blinkInterval = 200;
    Layout.Alignment alignment;

    @Override
	public void drawHighlight(Canvas canvas, Long currentTime, StrokeTextView textView, Rect bounds) {

        Long lyricToShowLine;

        if (!reverse) {
            lyricToShowLine = duration - currentTime;
        } else {
            lyricToShowLine = currentTime;
        }

        // lyricToShowLine keeps the unclamped time for the cursor blink, while lyricToShow stays 0
        // until the offset has passed.
        long lyricToShow = lyricToShowLine;

        if (lyricToShow > offsetMillis) {
            lyricToShow = lyricToShow - offsetMillis;
        } else {
            lyricToShow = 0;
        }

        SpannableString spannable = new SpannableString(textView.getText());

        StaticLayout layout = createLayout(textView, Layout.Alignment.ALIGN_CENTER);

        int lines = layout.getLineCount();

        String[] lineTexts = new String[lines];

        for(int i = 0; i < lines; i++) {
            lineTexts[i] = spannable.toString().subSequence(layout.getLineStart(i), layout.getLineEnd(i)).toString();
        }

        int[] lineBounds = new int[lines];

        int charas = 0;

        // lineBounds[i] holds the character count of all earlier lines, so it is the global index
        // of line i's first character, and charas ends as the total.
        for(int  i = 0; i < lines; i++) {
            charas += splitChars(lineTexts[i]).length;

            if (i == 0) {
                lineBounds[i] = 0;
            } else {
                lineBounds[i] = lineBounds[i-1] + splitChars(lineTexts[i-1]).length;
            }
        }

        // Example: a duration of 2100, the default offset of 100 and 20 characters give 100 ms per
        // character.
        float durationPerCharInMs = (duration - offsetMillis) / charas;

        Integer currentLineFocused = 0;

        if (allHighlighted) {
            currentLineFocused = lines - 1;
        } else {
            // The loop does not stop at the first match, so a time on the border between two lines
            // focuses the later one; the last line's range runs to the end of the duration.
            for(int i = 0; i < lines; i++) {
                if (lyricToShow >= (lineBounds[i] * durationPerCharInMs)
                    && lyricToShow <= (i == (lines - 1) ? duration - offsetMillis : ((lineBounds[i] + splitChars(lineTexts[i]).length) * durationPerCharInMs))) {
                    currentLineFocused = i;
                }
            }
        }

        cursorRect.set(bounds);

        Integer currentCharInLine = (int)((lyricToShow - (lineBounds[currentLineFocused]) * durationPerCharInMs) / durationPerCharInMs);

        // With every character highlighted, focus goes to the last character of the last line.
        if (allHighlighted) {
            currentCharInLine = splitChars(lineTexts[currentLineFocused]).length - 1;
        }

        CharacterStyle disabledStyle = null;
        CharacterStyle enabledStyle = null;
        CharacterStyle enabledLetterStyle = null;

        // Keeps charsInLine[currentCharInLine] in range when the index lands at or past the line
        // end.
        if (!currentLineFocused.equals(lines) && currentCharInLine < splitChars(lineTexts[currentLineFocused]).length) {

            String[] charsInLine = splitChars(lineTexts[currentLineFocused]);

            enabledLetterStyle = new CharacterStyle() {
                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setAlpha(255);
                }
            };

            enabledStyle = new CharacterStyle() {
                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setAlpha(255);
                }
            };

            disabledStyle = new CharacterStyle() {
                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setAlpha(0);
                }
            };

            if (reverse) {
                // charEnd becomes the offset in the spannable where the focused line starts,
                // summed from the String lengths of earlier lines.
                int charEnd = 0;

                for(int i = 0; i < currentLineFocused; i++) {
                    charEnd += lineTexts[i].length();
                }

                spannable.setSpan(enabledStyle, 0, charEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(disabledStyle, charEnd, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                textView.setText(spannable);

                // First pass: draws every earlier line fully and hides the rest.
                textView.draw(canvas);

                spannable.removeSpan(enabledStyle);
                spannable.removeSpan(disabledStyle);

                int minimumCharEnd = charEnd;

                for(int i = 0; i < currentCharInLine; i++) {
                    charEnd += charsInLine[i].length();
                }

                // Second pass: hides all text, then shows the focused line up to the current
                // character plus that character; this state is drawn near the end of the method.
                spannable.setSpan(disabledStyle, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(enabledStyle, minimumCharEnd, charEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(enabledLetterStyle, charEnd, charEnd + charsInLine[currentCharInLine].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                textView.setText(spannable);

                int lineHeight = cursorRect.height();
                cursorRect.top += currentLineFocused * (lineHeight / lines);
                cursorRect.bottom -= (lineHeight / lines) * ((lines - currentLineFocused) - 1);

                // draw cursor at the end of current highlighted word

                int highestWidth = 0;

                // Find line with highest width

                for(int i = 0; i < lines; i++) {
                    Rect lineBoundsDim = new Rect();
                    textView.getWordsPaint().getTextBounds(lineTexts[i], 0, lineTexts[i].length(), lineBoundsDim);
                    if (lineBoundsDim.width() > highestWidth) {
                        highestWidth = lineBoundsDim.width();
                    }
                }

                Rect highlight = measureRange(textView, minimumCharEnd, charEnd + charsInLine[currentCharInLine].length());
                Rect range1 = measureRange(textView, minimumCharEnd, minimumCharEnd + lineTexts[currentLineFocused].length());

                // Left margin of the focused line when centered: half the bounds width minus half
                // the line's measured width.
                int offsetCalculation = cursorRect.width() / 2 - range1.width() / 2;

                int cursorWidth = highlight.width();

                Layout.Alignment cursorAlignment = alignment != null ? alignment : Layout.Alignment.ALIGN_CENTER;

                StaticLayout layout1 = createLayout(textView, cursorAlignment, cursorRect);

                float cursorWordOffset = 0.0f;

                // Sums measured widths of the focused line's characters up to and including the
                // current one.
                for(int j = 0; j <= currentCharInLine; j++) {
                    cursorWordOffset += textView.getWordsPaint().measureText(charsInLine[j]);
                }

                // A null alignment, which is the builder default, is treated as centered
                // here.
                switch(cursorAlignment) {
                    case ALIGN_NORMAL: {
                        // The cursor goes at the laid-out start of the focused line, shifted by
                        // the view's alignment offset and the revealed width, and is 3 pixels
                        // wide.
                        float cursorOffset = layout1.getPrimaryHorizontal(minimumCharEnd) + (int) textView.getOffsetXAlign() + cursorWordOffset;
                        cursorRect.left = cursorRect.right = (int) cursorOffset;
                        cursorRect.right += 3;
                        break;
                    }
                    case ALIGN_CENTER: {
                        cursorRect.right = cursorRect.left + offsetCalculation + cursorWidth;
                        cursorRect.left = cursorRect.right + 3;
                        break;
                    } case ALIGN_OPPOSITE: {
                        // Takes the line's start as the canvas width minus the line width, then
                        // adds the revealed width.
                        float cursorOffset = (int) textView.getOffsetXAlign() + canvas.getWidth() - range1.width() + cursorWordOffset;
                        cursorRect.left = cursorRect.right = (int) cursorOffset;
                        cursorRect.right += 3;
                        break;
                    } default: {
                        cursorRect.right = cursorRect.left + offsetCalculation + cursorWidth;
                        cursorRect.left = cursorRect.right + 3;
                    }
                }

                if (allHighlighted) {
                    cursorRect.left += 10;
                    cursorRect.right += 10;
                }

                // The cursor shows in alternating blinkInterval windows: with 200 ms, a time of
                // 450 gives 2 and is drawn, 650 gives 3 and is hidden.
                if ((int)(lyricToShowLine / blinkInterval) % 2 == 0 && (lyricToShow > 0 || allHighlighted)) {

                    canvas.drawRect(cursorRect, cursorPaint);

                }
            }
        }

        canvas.save();

        // Before the offset has passed nothing is drawn unless all text is highlighted.
        if (lyricToShow > 0 || allHighlighted) {
            textView.draw(canvas);
        }

        if (disabledStyle != null) {
            spannable.removeSpan(disabledStyle);
        }

        if (enabledLetterStyle != null) {
            spannable.removeSpan(enabledLetterStyle);
        }

        if (enabledStyle != null) {
            spannable.removeSpan(enabledStyle);
        }

        textView.setText(spannable);

        canvas.restore();

    }

    /**
     * The lookahead splits between characters without producing an empty first element.
     */
    private String[] splitChars(String word) {
        String[] chars = word.split("(?!^)");
        return chars;
    }

    /**
     * Measures pixel bounds of a range of the view's whole text with its words paint, so start and
     * end are offsets into the full string, not into one line.
     */
    private Rect measureRange(StrokeTextView label, int start, int end) {
        Rect rect = new Rect();
        Paint paint = label.getWordsPaint();
        paint.getTextBounds(label.getText().toString(), start, end, rect);
        return rect;
    }

    private KaraokeTextEffect(KaraokeBuilder builder) {
        super(builder);
        boolean outlined = builder.outlined;
        cursorRect = new Rect();
        allHighlighted = builder.allHighlighted;
        alignment = builder.alignment;

        cursorPaint = new Paint();
        cursorPaint.setColor(Color.WHITE);
    }

    /**
     * Adds alignment and highlight-all options to the shared builder settings; alignment only
     * affects where the cursor is placed.
     */
    public static class KaraokeBuilder extends BaseBuilder<KaraokeBuilder> {
        private boolean outlined;
        private Layout.Alignment alignment;
        private boolean allHighlighted = false;

        public KaraokeTextEffect.KaraokeBuilder setAlignment(Layout.Alignment alignment) {
            this.alignment = alignment;
            return this;
        }

        public KaraokeTextEffect.KaraokeBuilder setHighlightAll(boolean state) {
            this.allHighlighted = state;
            return this;
        }

        public KaraokeTextEffect build() {
            return new KaraokeTextEffect(this);
        }
    }

}
