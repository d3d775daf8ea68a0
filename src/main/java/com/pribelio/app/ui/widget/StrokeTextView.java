/*
 * Draws the view's text itself with StaticLayouts built from its own wordsPaint, adding an
 * outline, glow or offset shadow plus an underline when the font flags ask for one. The setters
 * store the effect kind, color, strength and font flags in fields and in the two paints
 * (strokePaint for the outline pass, wordsPaint for everything else). onDraw reads them on each
 * draw: it rebuilds the layout at canvas width, centers it vertically, draws the effect passes
 * before the main text and the underlines after it. onDraw and getLastMeasuredTextWidth record the
 * widest line and layout height for callers, and the setTextSize overrides also rescale the
 * outline stroke width.
 */
package com.pribelio.app.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.pribelio.app.VideoshopApp;

import unnamed.DensityUtil;
import unnamed.TripleFlags;

public class StrokeTextView extends AppCompatTextView {

    private TripleFlags fontParameters = new TripleFlags(0b000);
    private TextPaint strokePaint;
    private TextPaint wordsPaint;
    private Rect textBounds = new Rect();
    Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private boolean hasStroke = false;
    private EffectType curEffect = EffectType.NO_EFFECT;
    /**
     * Text size at which the shadow moves by the full shadowBaseOffset; smaller text scales the
     * offset linearly, so size 128 gives half of it.
     */
    private float referenceTextSize = 256f;
    private int effectColor;
    /**
     * Written by measureMaxLineWidth; getLastMeasuredTextWidth treats 0 as "not measured yet" and
     * measures on demand.
     */
    private float measuredLineWidth = 0f;
    private float measuredTextHeight = 0f;
    /**
     * Multiplier of the text size used for outline stroke width, glow radius and underline
     * padding; setEffectWidth stores 0.3 times its argument here.
     */
    private float effectStrength;

    private StaticLayout textLayout;
    /**
     * Full shadow distance in pixels, 10dp converted with the display metrics in the constructor.
     */
    private float shadowBaseOffset;
    private float spacingAdd = 1;
    private float spacingMult = 1.3f;
    private float offsetXAlign = 0;
    private boolean hasEmoji;
    /**
     * When set, the OUTLINE and SHADOW paths give wordsPaint a CLEAR xfermode, so one text pass
     * erases what was drawn under the glyphs before the normal pass.
     */
    private boolean animationPorterDuff = false;
    PorterDuffXfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private boolean textDirty = true;
    /**
     * Supplied by callers through setTextWidth; onDraw uses it to shift the block for ALIGN_NORMAL
     * and ALIGN_OPPOSITE.
     */
    float textWidth = 0;

    /**
     * Measures each line's characters with wordsPaint rather than asking the layout, so the result
     * follows the paint's current size, letter spacing and skew, trailing spaces included; a
     * layout with no lines gives 0.
     */
    private void measureMaxLineWidth(StaticLayout layout) {
        float maxLineWidth = 0f;
        for (int i = 0; i < layout.getLineCount(); i++) {
            // Indexes into getText(), so the layout must have been built from the current text or
            // the offsets can fall outside it.
            float lineWidth = wordsPaint.measureText(getText().toString().substring(layout.getLineStart(i), layout.getLineEnd(i)));

            if (lineWidth > maxLineWidth)
                maxLineWidth = lineWidth;
        }

        measuredLineWidth = maxLineWidth;
    }

    float textHeight = 0;

    private void measureTextHeight(StaticLayout layout) {
        // Whole layout height, which already includes the spacingMult and spacingAdd line spacing.
        measuredTextHeight = layout.getHeight();
    }

    /**
     * onDraw has branches for OUTLINE, GLOW and SHADOW; the remaining values get only the plain
     * text pass.
     */
    public enum EffectType {NO_EFFECT, OUTLINE, GLOW, FILL, SHADOW}

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The super constructor can call the overridden setTypeface, setTextColor or
        // setLetterSpacing, which create these paints; since the fields have no initializer those
        // paints survive and are only created here when still null.
        if (strokePaint == null)
            strokePaint = new TextPaint();
        if (wordsPaint == null)
            wordsPaint = new TextPaint();

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Starting outline width is one eighth of the text size capped at 4 px: size 16 gives 2,
        // size 48 gives 6 and is cut to 4.
        int black = Math.min((int) (getTextSize() / 8), 4);
        shadowBaseOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());

        // effectColor is still 0 here, so the outline paint starts transparent until
        // setEffectColor is called.
        strokePaint.setColor(getEffectColor());
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setTextAlign(Paint.Align.LEFT);
        strokePaint.setStrokeWidth(black);
        strokePaint.setAntiAlias(true);
        strokePaint.setTextScaleX(getTextScaleX());

        wordsPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        wordsPaint.setColor(getCurrentTextColor());
        wordsPaint.setTextAlign(Paint.Align.LEFT);
        wordsPaint.setAntiAlias(true);
        wordsPaint.setTextScaleX(getTextScaleX());

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!textDirty)
                    textDirty = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public float getOffsetXAlign() {
        return offsetXAlign;
    }

    public float getTextHeight() {
        return textHeight;
    }

    public float getTextWidth() {
        return textWidth;
    }

    /**
     * Lazily measures only while no width is recorded, building the layout at the view's current
     * width; the layout height is refreshed as a side effect.
     */
    public float getLastMeasuredTextWidth() {
        if (measuredLineWidth == 0) {
            textLayout = getWordLayout();

            measureMaxLineWidth(textLayout);
            measureTextHeight(textLayout);
        }

        return measuredLineWidth;
    }

    public float getLastMeasuredTextHeight() {
        return measuredTextHeight;
    }

    @Override
    public void setTextSize(float size) {
        // Outline width tracks the new size times effectStrength, computed before
        // super.setTextSize runs.
        strokePaint.setStrokeWidth(DensityUtil.dpToPxFloat(size) / getResources().getDisplayMetrics().scaledDensity * effectStrength);

        // Built before the size changes, so this layout and the paint settings it applies use the
        // previous text size.
        textLayout = getWordLayout();

        if (hasEmoji) {
            // Emoji text is converted and capped at 255 before being applied.
            super.setTextSize(Math.min(255, DensityUtil.dpToPxFloat(size) / getResources().getDisplayMetrics().scaledDensity));
        } else {
            super.setTextSize(size);
        }
    }

    public boolean hasEmoji() {
        return hasEmoji;
    }

    public Layout.Alignment getAlignment() {
        return alignment;
    }

    public EffectType getCurEffect() {
        return curEffect;
    }

    public int getEffectColor() {
        return effectColor;
    }

    public float getEffectOffset() {
        return (wordsPaint.getTextSize() / getResources().getDisplayMetrics().scaledDensity);
    }

    public float getEffectStrength() {
        // For example text size 100 px and strength 0.3 give 6.
        return getTextSize() * effectStrength * 0.2f;
    }

    public TripleFlags getFontParameters() {
        return fontParameters;
    }

    /**
     * Also configures shared paint state that onDraw relies on: the glow shadow layer on
     * wordsPaint, the text size, and the bold or normal typeface on both paints; the layout is as
     * wide as the view.
     */
    public StaticLayout getWordLayout() {
        if (curEffect == EffectType.GLOW) {
            wordsPaint.setShadowLayer(effectStrength * getTextSize(), 0, 0, effectColor);
        } else
            wordsPaint.clearShadowLayer();

        wordsPaint.setTextSize(getTextSize());

        if (fontParameters.isBold()) {
            wordsPaint.setFakeBoldText(true);
            // Both paints derive their typeface from wordsPaint's, so the outline glyphs match the
            // fill glyphs.
            wordsPaint.setTypeface(Typeface.create(wordsPaint.getTypeface(), Typeface.BOLD));
            strokePaint.setFakeBoldText(true);
            strokePaint.setTypeface(Typeface.create(wordsPaint.getTypeface(), Typeface.BOLD));
        } else {
            wordsPaint.setFakeBoldText(false);
            wordsPaint.setTypeface(Typeface.create(wordsPaint.getTypeface(), Typeface.NORMAL));
            strokePaint.setFakeBoldText(false);
            strokePaint.setTypeface(Typeface.create(wordsPaint.getTypeface(), Typeface.NORMAL));
        }

        return new StaticLayout(getText(), wordsPaint, getWidth(), alignment, spacingMult, spacingAdd, true);
    }

    public TextPaint getWordsPaint() {
        return wordsPaint;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Uses the whole canvas as the text box; drawStroke later overwrites textBounds with line
        // bounds, which is harmless because it is reset here on every draw.
        textBounds.set(0, 0, canvas.getWidth(), canvas.getHeight());

        wordsPaint.setTextSize(getTextSize());

        textLayout = new StaticLayout(
                getText(),
                wordsPaint,
                canvas.getWidth(),
                alignment,
                spacingMult,
                spacingAdd,
                true);

        int textHeight = textLayout.getHeight();
        // Centers the block vertically: canvas height 400 and layout height 100 give y = 150.
        float y = textBounds.exactCenterY() - textHeight / 2;
        switch (alignment) {
            case ALIGN_NORMAL:
                // Shifts the block so a text of width textWidth sits centered: canvas 400 wide,
                // textWidth 200 gives 100; ALIGN_OPPOSITE uses the negated value, -100.
                offsetXAlign = (textBounds.left + textBounds.right) / 2 - getTextWidth() / 2;
                break;
            case ALIGN_CENTER:
                offsetXAlign = 0;
                break;
            case ALIGN_OPPOSITE:
                offsetXAlign = -(textBounds.left + textBounds.right) / 2 + getTextWidth() / 2;
                break;
            default:
                offsetXAlign = 0;
                break;
        }

        boolean isOverKitKat = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;

        // True only on API level 19 or lower with text of 256 px or more; that case draws the
        // outline 4 px larger in FILL style instead of stroking it.
        boolean scale = isOverKitKat && (getTextSize() >= 256f);
        if (curEffect == EffectType.OUTLINE && animationPorterDuff) {
            clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            // Applied before any text pass, so the CLEAR mode is active when the main text later
            // erases the outline under the glyphs.
            wordsPaint.setXfermode(clearXfermode);
        }
        // Paired with the restore after the underline pass; everything in between is drawn in the
        // aligned, centered frame.
        canvas.save();
        canvas.translate(offsetXAlign, y);
        // Drawn first so it lies behind the text; it needs its own layout because strokePaint may
        // be larger than wordsPaint.
        if (curEffect == EffectType.OUTLINE && effectStrength != 0) {
            if (!scale) {
                strokePaint.setTextSize(getTextSize());
                strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                strokePaint.setTextSize(getTextSize() + 4);
                strokePaint.setStyle(Paint.Style.FILL);
            }

            StaticLayout mStrokeLayout = new StaticLayout(getText(), strokePaint, canvas.getWidth(), alignment, spacingMult, spacingAdd, true);

            if (hasStroke) drawStroke(canvas, mStrokeLayout, strokePaint, true);

            mStrokeLayout.draw(canvas);
        }

        if (curEffect == EffectType.SHADOW) {
            // The shadow reuses wordsPaint with the effect color; the original color is restored
            // afterwards so the main pass is unaffected.
            int currentColor = wordsPaint.getColor();
            wordsPaint.setColor(effectColor);

            canvas.save();

            // The strength picks the direction: strength / 0.3 whole turns plus 45 degrees, so 0
            // points down-right (0.707, 0.707 times the base) and 0.075, a quarter turn, points
            // down-left.
            float offsetX = (float) (Math.cos(((double) effectStrength / 0.3) * 2.0 * Math.PI + (Math.PI / 4))) * shadowBaseOffset;
            float offsetY = (float) (Math.sin(((double) effectStrength / 0.3) * 2.0 * Math.PI + (Math.PI / 4))) * shadowBaseOffset;

            // Scaled by textSize / 256 for smaller text, matching getShadowOffset.
            if (getTextSize() < 256f)
                canvas.translate(offsetX * getTextSize() / referenceTextSize, offsetY * getTextSize() / referenceTextSize);
            else
                canvas.translate(offsetX, offsetY);

            if (hasStroke)
                drawStroke(canvas, textLayout, wordsPaint, true);

            textLayout.draw(canvas);

            canvas.restore();

            wordsPaint.setColor(currentColor);

            if (animationPorterDuff) {
                clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
                wordsPaint.setXfermode(clearXfermode);
            }
        }

        // Measured after the layout is rebuilt so the cached width and height match what is drawn.
        measureMaxLineWidth(textLayout);
        measureTextHeight(textLayout);

        // The first pass erases the effect drawn beneath the glyphs, then the xfermode is removed
        // so the next pass draws the text normally.
        if ((curEffect == EffectType.OUTLINE || curEffect == EffectType.SHADOW) && animationPorterDuff) {
            textLayout.draw(canvas);
            wordsPaint.setXfermode(null);
        }

        textLayout.draw(canvas);

        // The underline and text are redrawn without the glow shadow. The shadow layer is then
        // set on wordsPaint again for the next draw.
        if (curEffect == EffectType.GLOW) {
            if (hasStroke) {
                wordsPaint.clearShadowLayer();
                drawStroke(canvas, textLayout, wordsPaint, true);
                textLayout.draw(canvas);
                wordsPaint.setShadowLayer(effectStrength * getTextSize(), 0, 0, effectColor);
            }
        }

        // Final underline uses no fill, so it gets no outline widening and no glow shadow.
        if (hasStroke)
            drawStroke(canvas, textLayout, wordsPaint, false);
        canvas.restore();

        // Bold or normal typeface is applied again to both paints, as getWordLayout also does.
        if (fontParameters.isBold()) {
            wordsPaint.setFakeBoldText(true);
            wordsPaint.setTypeface(Typeface.create(wordsPaint.getTypeface(), Typeface.BOLD));
            strokePaint.setFakeBoldText(true);
            strokePaint.setTypeface(Typeface.create(wordsPaint.getTypeface(), Typeface.BOLD));
        } else {
            wordsPaint.setFakeBoldText(false);
            wordsPaint.setTypeface(Typeface.create(wordsPaint.getTypeface(), Typeface.NORMAL));
            strokePaint.setFakeBoldText(false);
            strokePaint.setTypeface(Typeface.create(wordsPaint.getTypeface(), Typeface.NORMAL));
        }
    }

    public float getShadowOffset() {
        // Same distance the shadow pass translates by: base 30 px and text size 128 give 15.
        if (getTextSize() < 256f) {
            return shadowBaseOffset * getTextSize() / referenceTextSize;
        } else
            return shadowBaseOffset;
    }

    public float getSpacingAdd() {
        return spacingAdd;
    }

    public float getSpacingMult() {
        return spacingMult;
    }

    public void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
    }

    public void setCurEffect(EffectType curEffect) {
        this.curEffect = curEffect;
        // For every effect but the outline, the stroke part of wordsPaint's FILL_AND_STROKE style
        // adds no thickness; setEffect changes the kind without this reset.
        if (this.curEffect != EffectType.OUTLINE)
            wordsPaint.setStrokeWidth(0);
    }

    void setEffect(EffectType effect) {
        this.curEffect = effect;
    }

    public void setEffectColor(int color) {
        this.effectColor = color;
        strokePaint.setColor(getEffectColor());
    }

    public void setEffectStrength(float effectWidth) {
        this.effectStrength = effectWidth;
    }

    /**
     * Stores 0.3 times the width, so width 1 makes the shadow angle a full turn; with text size
     * 100 the outline stroke becomes 30 px.
     */
    public void setEffectWidth(float effectWidth) {
        this.effectStrength = effectWidth * 0.3f;

        strokePaint.setStrokeWidth(getTextSize() * effectStrength);
    }

    /**
     * Bold only toggles fake bold here, because the bold typeface is applied when a layout is
     * built or drawn; italic skews both paints by -0.5, and the underline flag drives hasStroke.
     */
    public void setFontParameters(TripleFlags params) {
        fontParameters = params;

        if (fontParameters.isBold()) {
            wordsPaint.setFakeBoldText(true);
        } else {
            wordsPaint.setStrokeWidth(0);
            wordsPaint.setFakeBoldText(false);
        }

        if (fontParameters.isItalic()) {
            wordsPaint.setTextSkewX(-0.5f);
            strokePaint.setTextSkewX(-0.5f);
        } else {
            wordsPaint.setTextSkewX(0.0f);
            strokePaint.setTextSkewX(0.0f);
        }

        hasStroke = params.isUnderlined();
    }

    public void setHasEmoji(boolean hasEmoji) {
        this.hasEmoji = hasEmoji;
    }

    public void setIsAnimationWithPorterDuff(boolean porterDuff) {
        animationPorterDuff = porterDuff;
    }

    /**
     * Does not call super, so letter spacing reaches only the two paints used for drawing; the
     * null checks cover calls made while the super constructor runs.
     */
    @Override
    public void setLetterSpacing(float letterSpacing) {
        if (wordsPaint != null)
            wordsPaint.setLetterSpacing(letterSpacing);

        if (strokePaint != null)
            strokePaint.setLetterSpacing(letterSpacing);
    }

    @Override
    public void setTextColor(int color) {
        if (wordsPaint == null) wordsPaint = new TextPaint();

        wordsPaint.setColor(color);
    }

    public void setTextHeight(float textHeight) {
        this.textHeight = textHeight;
    }

    public void setTextWidth(float textWidth) {
        this.textWidth = textWidth;
    }

    @Override
    public void setTypeface(Typeface tf) {
        if (wordsPaint == null)
            wordsPaint = new TextPaint();
        wordsPaint.setTypeface(tf);

        if (strokePaint == null)
            strokePaint = new TextPaint();
        strokePaint.setTypeface(tf);
    }

    // Draws a line below each line of text, sized from the width of a '.' glyph
    private void drawStroke(Canvas canvas, StaticLayout layout, TextPaint paint, boolean fill) {
        Paint pt = new Paint();
        float letterWidth = 0f;
        Rect bound = new Rect();

        // Empty text gets no underline.
        if (getText().length() <= 0)
            return;

        // The skew is removed while measuring the '.' glyph so its width is measured upright, then
        // set to -0.5 again.
        if (fontParameters.isItalic()) {
            paint.setTextSkewX(0);
            paint.getTextBounds(".", 0, 1, bound);
            paint.setTextSkewX(-0.5f);
        } else
            paint.getTextBounds(".", 0, 1, bound);

        // Pen width is half the dot's width: an 8 px dot gives 4, and bold adds 10 percent for
        // 4.4.
        letterWidth = bound.width() * 0.5f;

        float boldPadding = 0;
        if (fontParameters.isBold()) boldPadding = 0.1f * letterWidth;

        float semiLetterWidth;

        int count = layout.getLineCount();

        pt.setTextSize(getTextSize());
        pt.setTypeface(paint.getTypeface());
        pt.setStyle(Paint.Style.STROKE);
        pt.setStrokeCap(Paint.Cap.ROUND);

        pt.setColor(paint.getColor());
        pt.setStrokeWidth(letterWidth + boldPadding);

        // Glow and outline widening apply only to the fill pass; the final pass passes fill =
        // false and gets a plain line.
        if (curEffect == EffectType.GLOW && effectStrength != 0 && fill) {
            pt.setShadowLayer(effectStrength * getTextSize(), 0, 0, effectColor);
        }

        if (curEffect == EffectType.OUTLINE && effectStrength != 0 && fill) {
            pt.setStrokeWidth(letterWidth + boldPadding + effectStrength * getTextSize());
            pt.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        semiLetterWidth = 0.2f * letterWidth;
        float strokeWidth = letterWidth + boldPadding;
        // Line widths are always measured with wordsPaint, whichever paint was passed in.
        Paint mPaint = wordsPaint;
        for (int i = 0; i < count; ++i) {
            // getLineBounds returns the line's baseline; 4 percent of the text size is added, so 4
            // px at size 100.
            int baseline = layout.getLineBounds(i, textBounds) + (int) ((getTextSize() / 100) * 4);
            int lineStart = layout.getLineStart(i), lineEnd = layout.getLineEnd(i);
            // Trailing whitespace is trimmed so the line stops at the last visible character;
            // lines holding only whitespace get no underline.
            while (lineEnd != lineStart && Character.isWhitespace(getText().charAt(lineEnd - 1)))
                --lineEnd;

            if (lineStart == lineEnd)
                continue;

            float lineWidth = mPaint.measureText(getText().toString().substring(lineStart, lineEnd));
            float offsetXStart = layout.getPrimaryHorizontal(lineStart);
            float offsetXEnd = lineWidth + offsetXStart;

            if (fill) {
                // The fill pass extends each end by strokeWidth times effectStrength: 4.4 and 0.3
                // give 1.32 px.
                offsetXStart -= (strokeWidth / 2) * effectStrength * 2;
                offsetXEnd += (strokeWidth / 2) * effectStrength * 2;
            }
            // Places the line below the shifted baseline by pen width, bold padding and a fifth of
            // the pen width: 4 + 0.4 + 0.8 = 5.2 px.
            float lineY = baseline + letterWidth + boldPadding + semiLetterWidth;
            canvas.drawLine(offsetXStart, lineY, offsetXEnd, lineY, pt);
        }
    }

    @Override
    public void setTextSize(int unit, float size) {
        // Uses the application's display metrics to convert the size to pixels for the outline
        // width.
        strokePaint.setStrokeWidth(TypedValue.applyDimension(unit, size, VideoshopApp.getInstance().getResources().getDisplayMetrics()) * effectStrength);

        if (hasEmoji)
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(255, TypedValue.applyDimension(unit, size, VideoshopApp.getInstance().getResources().getDisplayMetrics())));
        else
            super.setTextSize(unit, size);
    }
}
