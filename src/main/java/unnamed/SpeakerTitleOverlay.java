/*
 * Renders a timed speaker title card. An author bar grows across the frame, the author name slides
 * in, then the title slides in, and finally the whole card fades out. The constructor inflates the
 * layout once and sizes fonts, padding and bar height from a density that is cut to 60% unless the
 * viewport is wider than it is tall. It then lays the container out at the full viewport size.
 * Each draw() afterwards only adjusts widths, paddings, visibility and alpha of the inflated views
 * for the clip time before drawing the container. update() refreshes both texts from getTitle and
 * getAuthor.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.entity.VideoProject;

public class SpeakerTitleOverlay extends ProjectOverlay {

    private TextView authorView;
    private TextView titleView;
    private FrameLayout container;
    private View authorLayer;

    private float authorWidth,titleHeight,authorHeight;

    public SpeakerTitleOverlay(Context context, float density, int viewportWidth, int viewportHeight, VideoProject project) {
        super(context, density, viewportWidth, viewportHeight, project);

        setPosition(viewportWidth / 2, viewportHeight / 2);

        // Example: density 3 on a 1080x1920 viewport gives 1.8, so the author bar is 50 px tall
        // and the padding is 9 px.
        float localdensity = viewportWidth > viewportHeight ? density : density * 0.6f;

        int padding = (int) (5f * localdensity);

        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        container = (FrameLayout) mLayoutInflater.inflate(R.layout.theme_speaker,null);

        authorLayer = container.findViewById(R.id.vThemeAuthorLayer);
        authorLayer.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (28f * localdensity)));

        authorView = (TextView) container.findViewById(R.id.tvThemeAuthor);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(authorView,TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        // The author text auto-sizes in 1 px steps between 14 and 24 times the local density.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(authorView, (int) (14f * localdensity), (int) (24f * localdensity), 1, TypedValue.COMPLEX_UNIT_PX);

        authorView.setTypeface(Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/Raleway-Light.ttf"));
        authorView.setPadding(padding, 0, 0, 0);

        titleView = (TextView) container.findViewById(R.id.tvThemeTitle);
        titleView.setTypeface(Typeface.createFromAsset(context.getAssets(), "Fonts/Themes/Lato-Italic.ttf"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, localdensity * 12.0f);
        titleView.setPadding(padding, 0, 0, 0);

        // The texts are set before measuring, so the heights read below reflect them.
        update();

        int width = View.MeasureSpec.makeMeasureSpec(viewportWidth, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(viewportHeight, View.MeasureSpec.EXACTLY);
        container.measure(width, height);
        container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());

        // The author area takes 78% of the laid-out container width; a 1080 px container gives
        // 842.4. The value is kept unrounded for the bar animation in draw().
        authorWidth = container.getWidth() * 0.78f;
        authorView.setLayoutParams(new FrameLayout.LayoutParams((int) authorWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        // These heights come from the measure pass above. draw() uses them as the starting
        // paddings of the slide-in animations.
        titleHeight = titleView.getMeasuredHeight();
        authorHeight = authorView.getMeasuredHeight();
    }

    @Override
    public void draw(Canvas canvas, long clipTime) {
        // Timeline in clip milliseconds: the bar grows from 350 to 1550, the author slides in from
        // 1000 to 1350, and the title slides in from 1250 to 1550. Everything stays until 4350 and
        // then fades out by 4950. At exactly 4350 this branch wins, and outside both windows
        // nothing is drawn.
        if (clipTime >= 350L && clipTime <= 4350L) {
            authorLayer.setAlpha(1f);
            if (clipTime <= 1550L) {
                // Example: at 950 ms the bar is (950 - 350) / 1200 = 0.5 of authorWidth wide.
                float authorLayerWidth = (clipTime - 350f) / 1200f;
                if (authorLayerWidth > 1f) {
                    authorLayerWidth = 1f;
                }
                authorLayerWidth *= authorWidth;

                // Measuring and laying out the bar directly applies the new width within this
                // frame, without waiting for a layout pass.
                authorLayer.measure(View.MeasureSpec.makeMeasureSpec((int) authorLayerWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(authorLayer.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
                authorLayer.layout(authorLayer.getLeft(), authorLayer.getTop(), authorLayer.getMeasuredWidth(), authorLayer.getBottom());
            }

            if (clipTime >= 1000L) {
                authorView.setVisibility(View.VISIBLE);
                authorView.setAlpha(1f);
                float progress = (clipTime - 1000f) / 350f;
                if (progress > 1f) {
                    progress = 1f;
                }

                // Top padding shrinks from authorHeight to 0 over 350 ms. For example, at 1175 ms
                // progress is 0.5 and half of authorHeight remains as padding.
                authorView.setPadding(authorView.getPaddingLeft(), (int) (authorHeight * (1f - progress)), authorView.getPaddingRight(), authorView.getPaddingBottom());
            } else {
                authorView.setVisibility(View.INVISIBLE);
            }

            if (clipTime > 1250L) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setAlpha(1f);
                float progress = (clipTime - 1250f) / 300f;
                if (progress > 1f) {
                    progress = 1f;
                }

                // Bottom padding shrinks from titleHeight to 0 over 300 ms. For example, at 1400
                // ms half of titleHeight remains.
                titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop(), titleView.getPaddingRight(), (int) (titleHeight * (1f - progress)));
            } else {
                titleView.setVisibility(View.INVISIBLE);
            }

            container.draw(canvas);
        } else if(clipTime>=4350L && clipTime<=4950L) {
            // The layout from the last frame is kept and all three alphas fade together. For
            // example, at 4650 ms alpha is (4950 - 4650) / 600 = 0.5.
            float alpha = (4950f - clipTime) / 600f;
            if (alpha <= 0f) {
                alpha = 0f;
            }

            authorLayer.setAlpha(alpha);
            authorView.setAlpha(alpha);
            titleView.setAlpha(alpha);
            container.draw(canvas);
        }
    }

    @Override
    public void update() {
        // A null title or author is shown as empty text.
        titleView.setText(getTitle()==null?"":getTitle());
        authorView.setText(getAuthor()==null?"":getAuthor());
    }

}
