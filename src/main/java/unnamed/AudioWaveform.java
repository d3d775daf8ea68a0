package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.AudioData;

/**
 * The marker of the selected sound in the timeline's audio mode: the bubble of the sound's type
 * (music, track, sound or voice) followed by its title on a dark label. Drawn with its left edge at the
 * given x and its top at {@code top}; {@link #getWidth()} is the width a touch has to hit.
 */
public class AudioWaveform {

    /** Longest title shown, as a multiple of the marker's height; longer titles end in an ellipsis. */
    private static final float MAX_TITLE_WIDTH = 4f;

    private final Drawable bubble;
    private final float top;
    private final int height;
    private final int bubbleWidth;
    private final String title;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF labelRect = new RectF();
    private final float padding;
    private final float width;
    private final Paint spanPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Length on the timeline, in pixels, that the sound covers; 0 when not set. */
    private float span;

    /**
     * @param type   the AudioData type of the sound
     * @param top    y of the marker's top edge
     * @param height height of the marker, in pixels
     * @param title  the sound's title; may be empty
     */
    public AudioWaveform(Context context, int type, float top, int height, String title) {
        this.top = top;
        this.height = height;
        bubble = ContextCompat.getDrawable(context, bubbleFor(type));
        int intrinsicWidth = bubble != null ? bubble.getIntrinsicWidth() : -1;
        int intrinsicHeight = bubble != null ? bubble.getIntrinsicHeight() : -1;
        bubbleWidth = intrinsicWidth > 0 && intrinsicHeight > 0 ? intrinsicWidth * height / intrinsicHeight : height;

        padding = height * 0.15f;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(height * 0.3f);
        labelPaint.setColor(Color.argb(160, 0, 0, 0));
        spanPaint.setColor(Color.argb(90, 255, 255, 255));

        String text = title != null ? title : "";
        this.title = TextUtils.ellipsize(text, textPaint, height * MAX_TITLE_WIDTH, TextUtils.TruncateAt.END).toString();
        float titleWidth = this.title.isEmpty() ? 0 : textPaint.measureText(this.title) + 2 * padding;
        width = bubbleWidth + titleWidth;
    }

    private static int bubbleFor(int type) {
        switch (type) {
            case AudioData.TYPE_MUSIC:
                return R.drawable.timeline_bubble_music;
            case AudioData.TYPE_TRACK:
                return R.drawable.timeline_bubble_track;
            case AudioData.TYPE_VOICE:
                return R.drawable.timeline_bubble_voice;
            case AudioData.TYPE_SOUND:
            case AudioData.TYPE_CLIP_TRACK:
            default:
                return R.drawable.timeline_bubble_sound;
        }
    }

    /**
     * The length on the timeline, in pixels, that the (trimmed) sound covers; it is drawn as a
     * band from the marker's left edge. Negative lengths count as 0.
     */
    public void setDuration(float span) {
        this.span = Math.max(0f, span);
    }

    /** Width of the bubble and the title label, in pixels. */
    public float getWidth() {
        return width;
    }

    /** Draws the marker with its left edge at {@code x}. */
    public void draw(Canvas canvas, float x) {
        if (span > 0) {
            canvas.drawRect(x, top, x + span, top + height, spanPaint);
        }
        if (bubble != null) {
            bubble.setBounds((int) x, (int) top, (int) x + bubbleWidth, (int) top + height);
            bubble.draw(canvas);
        }
        if (!title.isEmpty()) {
            float left = x + bubbleWidth;
            float labelHeight = textPaint.getTextSize() + 2 * padding;
            float labelTop = top + (height - labelHeight) / 2f;
            labelRect.set(left, labelTop, x + width, labelTop + labelHeight);
            canvas.drawRoundRect(labelRect, padding, padding, labelPaint);
            float baseline = labelRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(title, left + padding, baseline, textPaint);
        }
    }
}
