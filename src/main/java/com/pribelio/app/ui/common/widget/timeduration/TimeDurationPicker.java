/*
 * A vertical picker: a down-pointing indicator, a horizontally scrolling row of second labels with
 * a gradient overlay, and an up-pointing indicator. Left padding of half the width lets item 0
 * line up with the centered indicators at scroll offset 0. Every scroll divides the horizontal
 * offset by the item width to get seconds as a fraction, stores it and reports it. setDuration and
 * getDuration convert between that fraction and milliseconds.
 */
package com.pribelio.app.ui.common.widget.timeduration;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f2bmp4.videoeditor.R;

import unnamed.DensityUtil;

public class TimeDurationPicker extends LinearLayout {

    public interface TimeDurationUpdateListener {
        void onDurationChanged(float timeDuration);
    }

    private TimeDurationUpdateListener updateListener;

    private RecyclerView timelineRecycler;

    private int itemWidth;

    /**
     * Seconds as a fraction of items, updated only in onScrolled; getDuration returns 0 until the
     * list first scrolls.
     */
    private float currentFraction;

    public TimeDurationPicker(Context context) {
        super(context);
        initViews(context);
    }

    public TimeDurationPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // The same params object is given to both indicators, so changing it affects both.
        LayoutParams indicatorParams = new LayoutParams(DensityUtil.dpToPx(12.0F), DensityUtil.dpToPx(6.0F));
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(indicatorParams);
        imageView.setImageResource(R.drawable.time_duration_indicator_down);
        addView(imageView);

        // Zero height with weight 1 makes the timeline take all the height left between the two
        // indicators.
        LayoutParams timelineParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        FrameLayout timeline = new FrameLayout(context);
        timeline.setLayoutParams(timelineParams);
        timelineRecycler = new RecyclerView(context);
        timelineRecycler.setHasFixedSize(true);
        // Without this, items scrolled into the left padding would be clipped instead of showing
        // left of center.
        timelineRecycler.setClipToPadding(false);
        timelineRecycler.setBackgroundResource(R.color.background_grey);
        timeline.addView(timelineRecycler);

        // Added after the recycler, so the gradient is drawn over the items.
        imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.time_duration_gradient);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        timeline.addView(imageView);
        addView(timeline);

        imageView = new ImageView(context);
        imageView.setLayoutParams(indicatorParams);
        imageView.setImageResource(R.drawable.time_duration_indicator_up);
        addView(imageView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        timelineRecycler.setLayoutManager(layoutManager);
        timelineRecycler.setAdapter(new TimeDurationAdapter());

        itemWidth = getResources().getDimensionPixelSize(R.dimen.time_duration_item_width);
        timelineRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // For example, an offset of 250 px with itemWidth 100 gives 2.5 seconds. The
                // listener receives seconds, not milliseconds.
                currentFraction = (float) recyclerView.computeHorizontalScrollOffset() / itemWidth;
                if (updateListener != null) {
                    updateListener.onDurationChanged(currentFraction);
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The padding depends on the width, so it is recomputed whenever the size changes.
        updatePadding();
    }

    private void updatePadding() {
        // For example, a width of 720 gives 360 px of left padding, putting item 0's left edge at
        // the center.
        timelineRecycler.setPadding(getWidth() / 2, 0, 0, 0);
    }

    public void setTimeDurationUpdateListener(TimeDurationUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * timeDuration is in milliseconds. The scroll is posted so it runs after layout, and scrollBy
     * is relative to the current offset, e.g. itemWidth 100, 2500 ms, current offset 200 scrolls
     * by 50 px.
     */
    public void setDuration(final int timeDuration) {
        timelineRecycler.post(new Runnable() {
            @Override
            public void run() {
                // A nonzero scrollBy reaches onScrolled, so currentFraction and the listener
                // follow this programmatic scroll.
                timelineRecycler.scrollBy(Math.round(itemWidth * timeDuration / 1000.0F) - timelineRecycler.computeHorizontalScrollOffset(), 0);
            }
        });
    }

    public int getDuration() {
        // Seconds back to milliseconds: a fraction of 2.5 gives 2500.
        return Math.round(currentFraction * 1000);
    }
}
