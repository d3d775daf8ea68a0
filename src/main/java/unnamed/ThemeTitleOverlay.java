/*
 * Overlay that renders a project's title, place, date and author from an inflated layout onto a
 * Canvas and makes them blink during an intro window. The constructor scales text and padding by
 * frame shape and fills the text through update. It then measures and lays out the layout at the
 * full overlay size so it can be drawn without a window. draw sets visibility per phase from
 * presentationTimeUs and the keyframe tables, then draws the whole layout; outside the window
 * nothing is drawn.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.VideoProject;

public class ThemeTitleOverlay extends ProjectOverlay
{
    /**
     * Phase boundaries as fractions of one blink duration; the seven entries bound six intervals,
     * one per entry of each visibility table.
     */
    private final float[] keyframes = {0f, 0.2f, 0.4f, 0.55f, 0.7f, 0.85f, 1f};
    /**
     * Visibility per interval for the first phase, starting visible; visibleFlagsB is its inverse
     * and starts hidden.
     */
    private final boolean[] visibleFlagsA = {true, false, true, false, true, false};
    private final boolean[] visibleFlagsB = {false, true, false, true, false, true};

    private FrameLayout layout;

    private TextView tvTitle;
    private TextView tvPlace;
    private TextView tvDate;
    private TextView tvAuthor;

    public ThemeTitleOverlay(Context context, float scalingFactor, int width, int height, VideoProject project)
    {
        super(context, scalingFactor, width, height, project);
        // Centers the layer's position on the output frame.
        setPosition(width / 2, height / 2);

        // A square frame shrinks the scale to 70% and portrait to 90%, while landscape keeps it;
        // e.g. scalingFactor 2 on a square frame gives 1.4, so the title text is 44.8 px.
        if (width == height)
            scalingFactor *= 0.7f;
        else if (width < height)
            scalingFactor *= 0.9f;

        layout = (FrameLayout)LayoutInflater.from(context).inflate(R.layout.theme_musicvidb, null);

        tvTitle = (TextView)layout.findViewById(R.id.tvThemeTitle);
        tvPlace = (TextView)layout.findViewById(R.id.tvThemePlace);
        tvDate = (TextView)layout.findViewById(R.id.tvThemeDate);
        tvAuthor = (TextView)layout.findViewById(R.id.tvThemeAuthor);
        // Truncated to int; the title gets twice this padding top and bottom, the place gets it
        // once.
        int padding = (int)(2 * scalingFactor);
        tvTitle.setPadding(0, padding * 2, 0, padding * 2);

        tvTitle.setTypeface(Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/OstrichSans-Bold.otf"));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32 * scalingFactor);
        tvTitle.setTextColor(Color.RED);

        Typeface ostrichBlack = Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/OstrichSans-Black.otf");

        tvAuthor.setTypeface(ostrichBlack);
        tvPlace.setTypeface(ostrichBlack);
        tvDate.setTypeface(ostrichBlack);

        tvAuthor.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * scalingFactor);
        tvPlace.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * scalingFactor);
        tvPlace.setPadding(0, padding, 0, padding);
        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * scalingFactor);

        update();

        // The layout has no parent, so it must be measured and laid out here; otherwise its views
        // would be drawn at zero size.
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas, long presentationTimeUs)
    {
        // Before 250 nothing is drawn; the span from 250 to 4250 uses visibleFlagsA, the span from
        // 4250 to 4750 uses visibleFlagsB, and from 4750 on nothing is drawn.
        if (presentationTimeUs < 250L)
            return;
        else if (presentationTimeUs < 4250L)
        {
            if (isVisible(presentationTimeUs, 250, keyframes, visibleFlagsA, 500))
            {
                tvTitle.setVisibility(View.VISIBLE);
            }
            else
            {
                tvTitle.setVisibility(View.INVISIBLE);
            }
            // The details start blinking at 750, after the title's 250 to 750 blink, so the two
            // never blink at the same time.
            if (isVisible(presentationTimeUs, 750, keyframes, visibleFlagsA, 500))
            {
                tvAuthor.setVisibility(View.VISIBLE);
                tvPlace.setVisibility(View.VISIBLE);
                tvDate.setVisibility(View.VISIBLE);
            }
            else
            {
                tvAuthor.setVisibility(View.INVISIBLE);
                tvPlace.setVisibility(View.INVISIBLE);
                tvDate.setVisibility(View.INVISIBLE);
            }
            layout.draw(canvas);
        }
        else if (presentationTimeUs < 4750L)
        {
            // All four fields blink together, starting hidden at 4250; the last interval, 4675 to
            // 4750, is visible.
            if (isVisible(presentationTimeUs, 4250, keyframes, visibleFlagsB, 500))
            {
                tvTitle.setVisibility(View.VISIBLE);
                tvAuthor.setVisibility(View.VISIBLE);
                tvPlace.setVisibility(View.VISIBLE);
                tvDate.setVisibility(View.VISIBLE);
            }
            else
            {
                tvTitle.setVisibility(View.INVISIBLE);
                tvAuthor.setVisibility(View.INVISIBLE);
                tvPlace.setVisibility(View.INVISIBLE);
                tvDate.setVisibility(View.INVISIBLE);
            }
            layout.draw(canvas);
        }
        else
            return;
    }

    @Override
    public void update()
    {
        // A non-empty title is wrapped in double quotes; a null place, date or author shows as
        // empty text.
        tvTitle.setText(TextUtils.isEmpty(getTitle()) ? "" : String.format("\"%s\"", getTitle()));
        tvPlace.setText(getPlace() == null ? "" : getPlace());
        tvDate.setText(getFormattedOutputDate() == null ? "" : getFormattedOutputDate());
        tvAuthor.setText(getAuthor() == null ? "" : getAuthor());
    }

    private boolean isVisible(long presentationTimeUs, int timeOffsetMs, float[] keyframes, boolean[] visibility, int duration)
    {
        // An element is hidden before its own offset, e.g. the details at 500 while the title is
        // already blinking.
        if (presentationTimeUs < timeOffsetMs)
            return false;

        for (int i = 0; i < visibility.length; i++)
        {
            // With offset 250 and duration 500 the intervals are 250–350, 350–450, 450–525,
            // 525–600, 600–675 and 675–750; e.g. at 400 the second interval matches and
            // visibleFlagsA hides the element.
            if (presentationTimeUs >= timeOffsetMs + keyframes[i] * duration && presentationTimeUs < timeOffsetMs + keyframes[i + 1] * duration)
                return visibility[i];
        }

        // Past the last keyframe the element stays visible; e.g. the title shows from 750 until
        // its phase ends at 4250.
        return true;
    }
}
