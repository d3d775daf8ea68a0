package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.pribelio.app.entity.VideoProject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The camcorder display of the VHS look: "PLAY" (or "PAUSE" while paused) top left, the tape
 * counter bottom left and the project's recording date bottom right, in white monospace with a
 * dark shadow. Without a project, or a project without an output date, today's date is shown.
 */
public class ProjectOverlayRenderer extends OverlayRenderer {

    private final VideoProject project;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM. dd yyyy", Locale.US);
    private float margin;
    private String dateText = "";

    public ProjectOverlayRenderer(VideoProject project) {
        this.project = project;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        textPaint.setShadowLayer(3f, 2f, 2f, Color.argb(160, 0, 0, 0));
        Date date = project != null ? project.getOutputVideoDate() : null;
        dateText = dateFormat.format(date != null ? date : new Date(TimeFormatter.now())).toUpperCase(Locale.US);
    }

    @Override
    public void onSizeChanged(int width, int height, int rotation) {
        super.onSizeChanged(width, height, rotation);
        int shortSide = Math.min(width, height);
        // Text height is 1/16 of the shorter side, the margin 1/20.
        textPaint.setTextSize(shortSide / 16f);
        margin = shortSide / 20f;
    }

    @Override
    protected void onDraw(Canvas canvas, long time) {
        if (width == 0 || height == 0) {
            return;
        }
        float baseline = margin - textPaint.ascent();
        canvas.drawText(isPaused() ? "PAUSE \u275A\u275A" : "PLAY \u25B6", margin, baseline, textPaint);

        float bottom = height - margin - textPaint.descent();
        canvas.drawText(formatCounter(time), margin, bottom, textPaint);

        float dateWidth = textPaint.measureText(dateText);
        canvas.drawText(dateText, width - margin - dateWidth, bottom, textPaint);
    }

    /** Tape counter H:MM:SS of the playback time. */
    static String formatCounter(long timeMs) {
        long seconds = Math.max(0, timeMs) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
