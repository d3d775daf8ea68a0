/*
 * setSubtitleData must come first: setPosition reads subtitleData to build the text view, its
 * measuring copy, the animation, the paints and the resize bitmap. After that, drawAnimated or
 * drawStatic positions and rotates the text around the layer point. Each draw also stores
 * textBounds, which drawResizeHandle then reuses. translate, rotate and scaleText write the change
 * back into subtitleData and raise the dirty flag. scaleText also asks rebuildAnimation to
 * recompute the line-based animation length.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.core.content.res.ResourcesCompat;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.SubtitleData;
import com.pribelio.app.ui.addtext.AnimationType;
import com.pribelio.app.ui.widget.StrokeTextView;

/**
 * Draws one subtitle from subtitleData through a StrokeTextView and also draws its editing aids:
 * border, resize button, centre lines. Canvas y runs downwards while getY() runs upwards, so
 * drawing uses getHeight() - getY().
 */
public class TextOverlayLayer extends Layer {
    private Paint borderPaint;
    private Bitmap resizeButton;
    private Paint centerLinePaint;
    private Paint dashedPaint;
    TextAnimation animation;
    private StrokeTextView measureView;
    /**
     * Cached from subtitleData in setPosition; isSpecialAnimation and getAnimationType read this
     * cached value.
     */
    private int animationType = 0;

    private float textSize;
    private int textColor;
    private String text;
    private Typeface typeface;
    private int alpha;
    private float scale;
    /**
     * setPosition sets this from 0 dp, so it adds nothing to the bounds as written.
     */
    private float padding = 0;
    private StrokeTextView textView;
    private Paint fillPaint = new Paint();
    /**
     * Multiplied by the effect strength to give the corner radius of a filled background.
     */
    private float cornerRadius = DensityUtil.dpToPx(27.0F);
    private RectF boundsF;
    private SubtitleData subtitleData;
    private float angle;
    /**
     * Raised by translate, rotate, scaleText, an opacity change and each animated draw. Cleared by
     * drawStatic and at the start of setAlpha.
     */
    private volatile boolean dirty = true;

    private boolean blank;
    private Rect textBounds;

    private boolean filled = false;
    private long animationDuration = 0;
    /**
     * Set by scaleText so that the next rebuildAnimation recounts the lines before creating the
     * animation.
     */
    private boolean needsRelayout = false;

    public TextOverlayLayer(Context context, int width, int height, float scale) {
        super(context, width, height);
        this.scale = scale;
    }

    public void resize(final int width, final int height, final float scale) {
        super.setSize(width, height);
        this.scale = scale;
    }

    /**
     * A fraction becomes 0 to 255, so 0.5 gives 127. dirty is cleared first, so a call with an
     * unchanged value also clears an earlier dirty flag.
     */
    private void setAlpha(float alpha) {
        dirty = false;
        int newAlpha = (int) (alpha * 255);
        if(this.alpha != newAlpha){
            this.alpha = newAlpha;
            dirty = true;
        }
    }

    public boolean isAnimating(final long time){

        return animation != null && animation.isAnimating(time);
    }

    /**
     * The lookahead split yields one string per UTF-16 char. Measuring "S" too makes the result at
     * least that glyph's width, even when the text is empty.
     */
    private int measureMaxCharWidth() {
        Rect textBounds = new Rect();
        final String[] chars = textView.getText().toString().split("(?!^)");
        int maxChar = 0;

        for (int i = 0; i < chars.length; i++) {
            textView.getPaint().getTextBounds(chars[i], 0, chars[i].length(), textBounds);

            if (maxChar < textBounds.width()) {
                maxChar = textBounds.width();
            }
        }
        textView.getPaint().getTextBounds("S", 0, 1, textBounds);
        if (maxChar < textBounds.width()){
            maxChar = textBounds.width();
        }

        return maxChar;
    }

    /**
     * For example, a measured height of 100 becomes 110. An outline with effect strength 2 adds 8,
     * giving 118. Underline makes it 129.8, and bold makes it about 142.8.
     */
    private float getAdjustedTextHeight() {
        float height = textView.getLastMeasuredTextHeight() * 1.1f;
        if (subtitleData.isOutlined() || subtitleData.isGlow()) {
            height += textView.getEffectStrength() * 4;
        }
        TripleFlags parameters = subtitleData.getFontParameters();
        if (parameters.isUnderlined()){
            height *= 1.1f;
        }
        if (parameters.isBold()) {
            height *= 1.1f;
        }
        return height;
    }

    /**
     * Outline or glow adds twice the effect strength, and shadow adds its offset, before the bold
     * and italic factors of 1.1 each.
     */
    private float getAdjustedTextWidth() {
        float width = textView.getLastMeasuredTextWidth() * 1.1f;
        if (subtitleData.isOutlined() || subtitleData.isGlow()) {
            width += textView.getEffectStrength() * 2;
        }
        if (subtitleData.isShadow()) {
            width += textView.getShadowOffset();
        }
        TripleFlags parameters = subtitleData.getFontParameters();
        if (parameters.isBold()) {
            width *= 1.1f;
        }
        if (parameters.isItalic()){
            width *= 1.1f;
        }
        return width;
    }

    private float getMeasureHeightWithOffset() {
        return measureView.getMeasuredHeight() + textView.getEffectOffset();
    }

    /**
     * Animation types 1 and 3 get a length per laid-out line; for example, 3 lines of type 3 give
     * 3 times LINE_DURATION. Any other type leaves the length at 0.
     */
    private void updateAnimationDuration(){

        animationDuration = 0;
        final int linesCount = DensityUtil.createLayout(
                textView, Layout.Alignment.ALIGN_CENTER).getLineCount();
        int animation = subtitleData.getAnimationType();

        switch (animation){
            case 1:
                animationDuration = linesCount * TextAnimation.PORTER_DUFF_LINE_DURATION;
                break;

            case 3:
                animationDuration = linesCount * TextAnimation.LINE_DURATION;
                break;
        }
    }

    /**
     * The duration is narrowed to int before it reaches TextAnimation.create.
     */
    void rebuildAnimation(final long duration) {
        if (needsRelayout) {
            updateAnimationDuration();
            needsRelayout = false;
        }

        textView.setIsAnimationWithPorterDuff(subtitleData.getAnimationType() == 1);

        animation = TextAnimation.create(subtitleData.getAnimationType(),
                (int) duration,
                subtitleData.getText(),
                subtitleData.getAlignment(),
                FontLibrary.FontLibraryHolder.getInstance(getContext()).getTypeface(subtitleData.getFont()),
                animationDuration);
    }

    /**
     * Besides moving the layer, this rebuilds all drawing state from subtitleData, and textSize
     * becomes the stored size times the layer scale. The text view is created once and reused. The
     * measuring copy, bounds, paints and scaled bitmap are created anew on every call.
     */
    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);

        text = subtitleData.getText();
        animationType = subtitleData.getAnimationType();
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getContext().getResources().getDisplayMetrics());
        textSize = subtitleData.getSize() * scale;
        textColor = subtitleData.getColor();
        subtitleData.isOutlined();
        subtitleData.isGlow();
        typeface = FontLibrary.FontLibraryHolder.getInstance(getContext()).getTypeface(subtitleData.getFont());
        angle = subtitleData.getAngle();
        alpha = 255;

        blank = false;

        if (textView == null) {
            textView = new StrokeTextView(getContext());
        }

        // The text view is limited to the layer size and laid out over the whole layer, so its
        // drawing coordinates match the layer before translation.
        textView.setMaxWidth(getWidth());
        textView.setMaxHeight(getHeight());
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(textColor);
        textView.setTypeface(typeface);
        textView.setText(text);
        textView.setHasEmoji(containsEmoji(text));
        textView.setTextSize(textSize);

        textView.layout(0, 0, getWidth(), getHeight());

        updateAnimationDuration();

        boolean porterDuff = subtitleData.getAnimationType() == 1;
        textView.setIsAnimationWithPorterDuff(porterDuff);

        animation = TextAnimation.create(subtitleData.getAnimationType(),
            subtitleData.getDuration(),
                subtitleData.getText(),
                subtitleData.getAlignment(),
                FontLibrary.FontLibraryHolder.getInstance(getContext()).getTypeface(subtitleData.getFont()),
                animationDuration);

        if (!blank) {
            TripleFlags flags = getSubtitleData().getFontParameters();

            // When an animation was created, the underline flag is cleared on these flags before
            // they reach the text view.
            if (animation != null) {
                flags.setUnderlined(false);
            }

            textView.setFontParameters(flags);
        } else {
            textView.setFontParameters(new TripleFlags(0));
        }

        if (!blank){
            // Alignment 1 maps to ALIGN_NORMAL, 2 to ALIGN_OPPOSITE, and any other value to
            // centred text.
            switch (subtitleData.getAlignment()){

                default:
                    textView.setAlignment(Layout.Alignment.ALIGN_CENTER);
                    break;

                case 1:
                    textView.setAlignment(Layout.Alignment.ALIGN_NORMAL);
                    break;

                case 2:
                    textView.setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
                    break;


            }
        }

        filled = subtitleData.isFilled();

        if (!blank) {
            applyEffect(subtitleData);
        }

        // The copy takes the cached text, colour and typeface, plus the view's max width and
        // gravity, but no effects or font parameters. It is only measured, to supply text heights
        // at draw time.
        measureView = copyTextView(getContext(), textView);

        textBounds = new Rect();
        boundsF = new RectF();

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
        borderPaint.setColor(ResourcesCompat.getColor(getContext().getResources(), R.color.text_rect_border_color, null));

        resizeButton = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.text_resize_and_rotate_button);
        // Scales the decoded button to a 26 dp square, so its size on screen does not depend on
        // screen density.
        int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, getContext().getResources().getDisplayMetrics());
        resizeButton = Bitmap.createScaledBitmap(resizeButton, size, size, false);

        centerLinePaint = new Paint();
        centerLinePaint.setColor(Color.WHITE);
        centerLinePaint.setStyle(Paint.Style.STROKE);
        centerLinePaint.setStrokeWidth(3);

        dashedPaint = new Paint();
        dashedPaint.setColor(ResourcesCompat.getColor(getContext().getResources(), R.color.text_rect_border_color, null));
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeWidth(3);
        // Dashes are 30 px long with 10 px gaps.
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{30, 10}, 0));
    }

    /**
     * Stores the position as a fraction of the layer size; for example, x 540 in a width of 1080
     * is saved as 0.5.
     */
    @Override
    public void translate(float dx, float dy) {
        super.translate(dx, dy);
        subtitleData.setPosX(getX() / getWidth());
        subtitleData.setPosY(getY() / getHeight());
        dirty = true;
    }

    public void drawCenterLine(Canvas canvas) {
        canvas.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight(), centerLinePaint);
    }

    public void drawBaseline(Canvas canvas) {
        canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, centerLinePaint);
    }

    /**
     * Flips y into canvas coordinates, where y grows downwards.
     */
    public Point getCornerPoint() {
        return new Point((int) getX(), (int) (getHeight() - getY()));
    }

    /**
     * The size is clamped to 2 to 350. With emoji, a size above 220 px is cut back to 220 px in
     * scaled units. For example, 100 with factor 4 gives 400, which is clamped to 350. With scale
     * 2, the stored size is then 175.
     */
    public void scaleText(float factor) {
        textSize *= factor;
        float sp = DensityUtil.spToPx(textSize);

        if (textView.hasEmoji()) {
            if (sp > 220f) {
                textSize = 220f / getContext().getResources().getDisplayMetrics().scaledDensity;
            }
        }

        if (textSize > 350.0f) {
            textSize = 350.0f;
        }

        if (textSize < 2.f) {
            textSize = 2.f;
        }

        subtitleData.setSize(textSize / scale);
        dirty = true;
        needsRelayout = true;
    }

    public void setOpacity(float opacity) {
        setAlpha(opacity);
    }

    /**
     * Only one effect applies, checked in this order: outline, then shadow, then glow. Width and
     * colour are pushed only when an effect is chosen.
     */
    private void applyEffect(final SubtitleData _subtitleData) {
        if (_subtitleData == null) {
            return;
        }

        if (_subtitleData.isOutlined()) {
            textView.setCurEffect(StrokeTextView.EffectType.OUTLINE);
        } else if (_subtitleData.isShadow()) {
            textView.setCurEffect(StrokeTextView.EffectType.SHADOW);
        } else if (_subtitleData.isGlow()){
            textView.setCurEffect(StrokeTextView.EffectType.GLOW);
        }
        else {
            textView.setCurEffect(StrokeTextView.EffectType.NO_EFFECT);
        }

        if (textView.getCurEffect() != null && textView.getCurEffect() != StrokeTextView.EffectType.NO_EFFECT) {
            applyEffectWidth();
            applyEffectColor();
        }
    }

    private void applyEffectWidth() {
        textView.setEffectWidth(getSubtitleData().getEffectStrength());
    }

    private void applyEffectColor() {
        textView.setEffectColor(subtitleData.getEffectColor());
    }

    /**
     * Uses the same translation and rotation as the text. The line runs from minus one to twice
     * the layer width, so it still crosses the whole view when rotated.
     */
    public void drawDashedLine(android.graphics.Canvas canvas){

        canvas.save();

        canvas.translate(getX() - getWidth() / 2, getHeight()/ 2 - getY());
        canvas.rotate(-angle, getWidth() / 2, getHeight() / 2);
        canvas.drawLine(-getWidth(), getHeight() / 2, getWidth() * 2, getHeight() / 2, dashedPaint);

        canvas.restore();
    }

    /**
     * Draws around the textBounds stored by the last draw call. The button bitmap is centred on
     * the bottom-right corner of those bounds.
     */
    public void drawResizeHandle(android.graphics.Canvas canvas) {
        if (textBounds != null) {

            canvas.save();

            canvas.translate(getX() - getWidth() / 2, getHeight()/ 2 - getY());
            canvas.rotate(-angle, getWidth() / 2, getHeight() / 2);
            boundsF.set(textBounds);
            canvas.drawRoundRect(boundsF, 20, 20, borderPaint);
            canvas.drawBitmap(resizeButton, textBounds.right - resizeButton.getWidth() / 2, textBounds.bottom - resizeButton.getHeight() / 2, null);

            canvas.restore();
        }
    }

    /**
     * Gives the angle between the two lines in degrees, wrapped into -180 to 180; for example,
     * -270 becomes 90.
     */
    private float calculateRotation(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        double rotation = Math.toDegrees((Math.atan2(y1 - y2, x1 - x2) - Math.atan2(y3 - y4, x3 - x4)) % 360);
        if (rotation < -180.) {
            rotation = 360 + rotation;
        }
        if (rotation > 180.) {
            rotation = rotation-360;
        }
        return (float) rotation;
    }

    public void setSubtitleData(final SubtitleData subtitleData) {
        this.subtitleData = subtitleData;
    }

    public SubtitleData getSubtitleData() {
        return subtitleData;
    }

    public void rotate(float rotation) {
        angle += rotation;
        subtitleData.setAngle(angle);
        dirty = true;
    }

    /**
     * Returns a screen-space box around the rotated resize button, for use as a touch area. It
     * first finds the direction from the layer point to the bottom-right text corner, then adds
     * the layer's own angle.
     */
    public Rect getBoundingRect() {
        float width = getAdjustedTextWidth();
        float height = getAdjustedTextHeight();

        float x = getX();
        float y = getHeight() - getY();

        int textLeft = (int) (x + width / 2 + textView.getTextSize() * 0.2);
        int textBottom = (int) (y + height / 2 + padding);



        float angle = calculateRotation(x, y, textLeft, y, x, y, textLeft, textBottom);

        angle += this.angle;
        if (angle < -180) {
            angle = 360 + angle;
        }
        if (angle > 180) {
            angle = angle - 360;
        }

        // The corner is pulled in by half the button width on both axes before its distance from
        // the layer point is taken.
        float radius = (float) (Math.sqrt((textLeft - resizeButton.getWidth() / 2 - x) * (textLeft - resizeButton.getWidth() / 2 - x) + (textBottom - resizeButton.getWidth() / 2 - y) * (textBottom - resizeButton.getWidth() / 2 - y)));

        int p1x = (int) ((float) Math.cos(Math.toRadians(angle)) * radius + x);
        int p1y = (int) (y - (float) Math.sin(Math.toRadians(angle)) * radius);

        // Moving out by the button width times the square root of 2, the button's diagonal, puts
        // p2 at the far side of the button from p1.
        radius += (resizeButton.getWidth() * (float) Math.sqrt(2));


        int p2x = (int) (x + (float) Math.cos(Math.toRadians(angle)) * radius);
        int p2y = (int) (y - radius * (float) Math.sin(Math.toRadians(angle)));

        // p3 and p4 are the midpoint of p1 and p2, plus or minus half their difference with x and
        // y swapped. The returned Rect spans all four points.
        int p3x = (p1x + p2x + p2y - p1y) / 2;
        int p3y = (p1y + p2y - p1x + p2x) / 2;

        int p4x = (p1x + p2x - p2y + p1y) / 2;
        int p4y = (p1y + p2y - p2x + p1x) / 2;

        return new Rect(
                minOfFour(p1x, p2x, p3x, p4x),
                minOfFour(p1y, p2y, p3y, p4y),
                maxOfFour(p1x, p2x, p3x, p4x),
                maxOfFour(p1y, p2y, p3y, p4y));
    }

    private int minOfFour(final int x, final int x2, final int x3, final int x4){
        return Math.min(x, Math.min(x2, Math.min(x3, x4)));
    }

    private int maxOfFour(final int x, final int x2, final int x3, final int x4){
        return Math.max(x, Math.max(x2, Math.max(x3, x4)));
    }

    boolean isSpecialAnimation(){
        return animationType == AnimationType.ANIMATION_H.getValue() ||
            animationType == AnimationType.ANIMATION_F.getValue() ||
            animationType == AnimationType.ANIMATION_J.getValue() ||
            animationType == AnimationType.ANIMATION_C.getValue();
    }

    /**
     * Re-measures at the current text size before each frame. When subtitleData is empty and has
     * no effect, a thin black outline is forced. The bounds add the widest glyph on each side, and
     * use the word layout height for the vertical extent.
     */
    public void drawAnimated(final Canvas canvas, final long timeMS, final long duration) {
        measureView.setTextSize(textSize);
        measureView.setLayoutParams(textView.getLayoutParams());
        measureView.measure(0, 0);
        textView.setTextSize(textSize);

        if (!blank && subtitleData.isEmpty() && !subtitleData.isOutlined() && !subtitleData.isGlow() && !subtitleData.isFilled() && !subtitleData.isShadow()) {
            textView.setCurEffect(StrokeTextView.EffectType.OUTLINE);
            textView.setEffectWidth(0.15f);
            textView.setEffectColor(Color.BLACK);
            textView.setTextHeight(measureView.getMeasuredHeight());
        }

        float w = textView.getLastMeasuredTextWidth();
        float h = getMeasureHeightWithOffset();

        // A zero last measured width falls back to the measuring copy's width. sx and ex still use
        // the zero value, though.
        if (w == 0) {
            textView.setTextWidth(measureView.getMeasuredWidth());
        } else {
            textView.setTextWidth(w);
        }

        textView.setTextHeight(h);

        float sx = getWidth() / 2 - w / 2;
        float ex = getWidth() / 2 + w / 2;
        int l = (int) (sx - measureMaxCharWidth());
        int r = (int) (ex + measureMaxCharWidth());
        int t = (int) (getHeight()/ 2 - (textView.getWordLayout().getHeight() + textView.getEffectOffset()) / 2.0f - padding);
        int b = (int) (getHeight()/ 2 + (textView.getWordLayout().getHeight() + textView.getEffectOffset()) / 2.0f + padding);



        canvas.save();

        canvas.translate(getX() - getWidth() / 2, getHeight() / 2 - getY());

        // Rotation is skipped for empty subtitle data, so the text draws upright.
        if (!blank && !subtitleData.isEmpty()) {
            canvas.rotate(-angle, getWidth() / 2, getHeight() / 2);
        }


        textBounds.set(l, t, r, b);

        // A fade subtitle skips the animation object and uses the plain drawing path, even when an
        // animation exists.
        if (animation != null && !subtitleData.isFade()) {
            textView.setTextHeight(measureView.getMeasuredHeight());
            animation.draw(canvas, timeMS, textView, textBounds);
        } else {
            textView.setTextHeight(measureView.getMeasuredHeight());
            if (filled) {
                fillPaint.setColor(subtitleData.getEffectColor());
                boundsF.set(textBounds);
                // The corner radius is the effect strength times 27 dp, so strength 0 gives square
                // corners.
                canvas.drawRoundRect(boundsF, subtitleData.getEffectStrength() * cornerRadius, subtitleData.getEffectStrength() * cornerRadius, fillPaint);
                textView.draw(canvas);
            }
            textView.draw(canvas);
        }

        canvas.restore();

        // An active animation keeps the layer dirty, so the next frame is drawn again.
        if(animation != null && !subtitleData.isFade()){
            dirty = true;
        }
    }

    /**
     * Unlike getAnimationLength, this needs an animation and fails with a null pointer when none
     * was created.
     */
    public float getAnimationProgress(long time) {
        return animation.getProgress(time);
    }

    long getAnimationLength() {
        if(animation == null) {
            return 0;
        }
        return animation.getLength();
    }

    /**
     * The text is drawn before the fill, so when filled the background covers it and the text is
     * drawn a second time on top. The horizontal margins are 0.2 times the text size, so a 50 px
     * size adds 10 px on each side.
     */
    public void drawStatic(Canvas canvas) {
        measureView.setTextSize(textSize);
        measureView.setLayoutParams(textView.getLayoutParams());
        measureView.measure(0, 0);
        textView.setTextSize(textSize);

        // Blank text is drawn at the canvas origin with a default outline, without the layer's
        // translation or rotation.
        if (blank) {
            textView.setCurEffect(StrokeTextView.EffectType.OUTLINE);
            textView.setEffectWidth(0.15f);
            textView.setEffectColor(Color.BLACK);
            textView.setTextHeight(measureView.getMeasuredHeight());

            textView.draw(canvas);

            dirty = false;
            return;
        }

        canvas.save();

        canvas.translate(getX() - getWidth() / 2, getHeight() / 2 - getY());

        if (!blank && !subtitleData.isEmpty()) {
            canvas.rotate(-angle, getWidth() / 2, getHeight() / 2);
        }

        measureView.measure(0, 0);

        float w = textView.getLastMeasuredTextWidth();
        float h = getMeasureHeightWithOffset();

        textView.setTextWidth(w);
        textView.setTextHeight(measureView.getMeasuredHeight());

        textView.draw(canvas);

        float sx = getWidth() / 2 - w / 2;
        float ex = getWidth() / 2 + w / 2;

        int l = (int) (sx - textView.getTextSize() * 0.2);
        int r = (int) (ex + textView.getTextSize() * 0.2);
        int t = (int) (getHeight()/ 2 - h / 2 - padding);
        int b = (int) (getHeight()/ 2 + h / 2 + padding);

        textBounds.set(l, t, r, b);

        if (filled) {
            fillPaint.setColor(subtitleData.getEffectColor());
            boundsF.set(textBounds);
            canvas.drawRoundRect(boundsF, subtitleData.getEffectStrength() * cornerRadius, subtitleData.getEffectStrength() * cornerRadius, fillPaint);
            textView.draw(canvas);
        }

        canvas.restore();

        dirty = false;
    }

    public boolean isBlank() {
        return blank;
    }

    public boolean isDirty() {
        return dirty;
    }

    public int getAnimationType(){
        return animationType;
    }

    // Other symbols and surrogate halves are treated as emoji.
    private boolean containsEmoji(String text) {
        // Null or empty text counts as having no emoji.
        if (text != null) {
            for (int i = 0; i < text.length(); ++i) {
                final int type = Character.getType(text.charAt(i));
                if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the layer's cached colour, typeface and text rather than the source view's, so it must
     * run after setPosition has filled those fields.
     */
    private StrokeTextView copyTextView(Context context, StrokeTextView textView) {
        StrokeTextView result = new StrokeTextView(context);
        result.setMaxWidth(textView.getMaxWidth());
        result.setGravity(textView.getGravity());
        result.setTextColor(textColor);
        result.setTypeface(typeface);
        result.setText(text);

        return result;
    }
}
