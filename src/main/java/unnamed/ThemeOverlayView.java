/*
 * Renders an animated title and place card onto a Canvas over a video, driven by the playback time
 * in milliseconds. The views come from an inflated layout that is never attached to a window, so
 * each size change is followed by a manual measure and layout at the overlay's width and height.
 * The constructor and update rebuild it in the same order: inflate, set the texts, reset. The
 * reset also finds the largest one-line title size, which caps the growth animation. draw then
 * steps through the fade-in, the title enlargement, the growth and the place fade-in between 300
 * and 3400 ms.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.VideoProject;

public class ThemeOverlayView extends ProjectOverlay {
    private Context context2;
    private LinearLayout container;
    private FrameLayout titleLayout;
    private TextView titleView;
    private TextView placeView;
    private ViewGroup.LayoutParams placeLayoutParams;
    private LinearLayout.LayoutParams containerLayoutParams;
    private boolean titleVisible;
    private float titleMaxTextSize = 0;
    private float scale;

    public ThemeOverlayView(Context context, float scale, int width, int height, VideoProject project) {
        super(context, scale, width, height, project);

        context2 = context;
        setPosition((float) (width / 2), (float) (height / 2));

        //scale relative to the video's height
        this.scale = (height / 200f);

        if (width == height) {
            this.scale *= .7f;
        } else if (width < height) {
            this.scale *= .42f;
        }

        inflateViews();
        setTexts();
        resetViews();
    }

    private void updatePlaceAlpha(long time) {
        // The alpha goes from 0 at 2200 ms to 1 at 2400 ms, so 2300 gives 0.5; draw calls this
        // only within (2200, 2400].
        float alpha = (float) (time - 2200L) / 200f;
        if (alpha > 1) {
            alpha = 1;
        }

        placeView.setAlpha(alpha);
    }

    private void layoutViews() {
        titleView.setVisibility(View.INVISIBLE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 13);

        // The title is laid out at 13×scale+7 px for this measure, and only its right edge is used
        // below.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() +7f);

        container.measure(
                View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY)
        );
        container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());

        containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        containerLayoutParams.weight = 1;
        containerLayoutParams.gravity = Gravity.TOP | Gravity.END;
        placeView.setLayoutParams(containerLayoutParams);
        // The right padding equals the gap between the title's right edge and the overlay's right
        // side, so the place text ends where the title ends.
        placeView.setPadding(
                placeView.getPaddingLeft(),
                placeView.getPaddingTop(),
                getWidth() - titleView.getRight(),
                placeView.getPaddingBottom());
        placeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 10);
        // Ends at the small 8×scale title size, which stays until the enlargement at 1500 ms.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 8);
    }

    // Grows the title size in half steps until the next step would wrap to two lines,
    // then restores the original size and returns the found one.
    private float findTitleTextSize() {
        float oldTextSize = titleView.getTextSize();
        StaticLayout layout = createStaticLayout(titleView, oldTextSize + 0.5f);

        float textSize = oldTextSize;
        // The loop keeps the largest tested size that stays on one line: from 40, if 40.5 fits and
        // 41 wraps, it returns 40.5. Empty text returns the starting size.
        for (; layout.getLineCount() < 2 && titleView.getText().length() > 0; layout = createStaticLayout(titleView, textSize + 0.5f)) {
            textSize += 0.5f;
        }

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, oldTextSize);
        return textSize;
    }

    private void resetViews() {
        titleVisible = false;
        // Restores the inflated layout params, so layoutViews starts from the layout's own values.
        placeView.setLayoutParams(placeLayoutParams);
        placeView.setVisibility(View.INVISIBLE);
        layoutViews();
        titleView.setVisibility(View.VISIBLE);
        // Starts the search from the 8×scale size that layoutViews left.
        titleMaxTextSize = findTitleTextSize();
    }

    private void inflateViews() {
        container = (LinearLayout) LayoutInflater.from(context2).inflate(R.layout.theme_clubby, null);
        titleLayout = (FrameLayout) container.findViewById(R.id.flTitleLayout);
        Typeface font = Typeface.createFromAsset(context2.getAssets(), "Fonts/Themes/Michroma.ttf");

        titleView = (TextView) container.findViewById(R.id.tvThemeTitle);
        titleView.setTypeface(font);
        titleView.setTextColor(Color.WHITE);

        placeView = (TextView) container.findViewById(R.id.tvThemePlace);
        placeView.setTypeface(font);
        placeView.setTextColor(Color.WHITE);
        placeLayoutParams = placeView.getLayoutParams();
    }

    private void setTexts() {
        // A null title or place becomes an empty string, so layout and sizing always work on text.
        titleView.setText(getTitle() == null ? "" : getTitle());

        placeView.setText(getPlace() != null ? getPlace() : "");
    }

    @Override
    public void draw(Canvas canvas, long time) {
        // View is hidden until certain time has passed.
        if (time > 300 && time <= 3400) {
            // Before 1700 ms, an already enlarged title (after seeking back) is made small again
            // and the place text is hidden.
            if (time < 1700) {
                if (titleVisible) {
                    setTitleVisible(false);
                    placeView.setAlpha(0f);
                }

                titleView.setAlpha(getFadeInProgress(time, 300, 500));
            }

            // Enlarge the title after a short delay
            if (time > 1500L && !titleVisible) {
                setTitleVisible(true);
            }

            // Animate the text size
            if (time > 1850L && time < 2850L) {
                animateTitle(time);
            }

            // Fade in the project place text in
            if (time > 2200 && time <= 2400) {
                placeView.setVisibility(View.VISIBLE);
                updatePlaceAlpha(time);
            }

            // Outside 300–3400 ms nothing is drawn.
            container.draw(canvas);
        }
    }

    @Override
    public void update() {
        inflateViews();
        setTexts();
        resetViews();
    }

    private StaticLayout createStaticLayout(TextView tv, float textSize) {
        // Fixes the view at its measured size, so getDrawingRect gives the width at which the
        // layout wraps.
        int width = tv.getMeasuredWidth();
        int height = tv.getMeasuredHeight();
        tv.setWidth(width);
        tv.setHeight(height);

        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        Typeface savedFont = tv.getTypeface();
        tv.setTypeface(savedFont);
        String txt = tv.getText().toString().trim();

        // The trimmed text is written back into the view itself.
        tv.setText(txt);
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTypeface(tv.getTypeface());
        paint.setTextSize(tv.getTextSize());

        Rect textBounds = new Rect();
        tv.getDrawingRect(textBounds);

        StaticLayout staticLayout =
                new StaticLayout(
                        tv.getText().toString().trim(),
                        paint,
                        textBounds.width(),
                        Layout.Alignment.ALIGN_CENTER,
                        0.0f,
                        0.0f, true);

        return staticLayout;
    }

    private void setTitleVisible(boolean isTitleVisible) {
        this.titleVisible = isTitleVisible;

        // 13×scale when enlarged, 8×scale when small.
        int size = isTitleVisible ? 13 : 8;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
        container.measure(
                View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY)
        );

        container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());
    }

    private void animateTitle(long time) {
        // Grows one unit per 100 ms after 1800 ms: at 2350 ms, 18.5×5.4 = 99.9 px, unless
        // titleMaxTextSize is lower.
        float textSize = 13f + ((float) (time - 1800L) / 100f);
        textSize *= scale;

        if (textSize > titleMaxTextSize) {
            textSize = titleMaxTextSize;
        }

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        container.measure(
                View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY)
        );

        container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());

    }

}
