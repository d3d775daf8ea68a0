/*
 * An image view that calls its listener once when the finger goes down and then keeps calling it
 * while the press lasts. The first repeat comes 600 ms after the press and later ones every 100
 * ms. Lifting, cancelling or detaching the view removes the pending callback, which ends the
 * chain.
 */
package com.pribelio.app.ui.common.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class ContinuousClickImageView extends AppCompatImageView {

    private OnContinuousClickListener listener;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view, so the
     * repeats run on that thread.
     */
    private Handler handler = new Handler();

    private Runnable clickRunnable;

    public interface OnContinuousClickListener {
        void onContinuousClick();
    }

    public ContinuousClickImageView(Context context) {
        super(context);
        initClickRunnable();
    }

    public ContinuousClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClickRunnable();
    }

    private void initClickRunnable() {
        // The runnable posts itself again after each call, so one post starts a chain that runs
        // until removeCallbacks breaks it.
        clickRunnable = () -> {
            if (listener != null) listener.onContinuousClick();
            handler.postDelayed(clickRunnable, 100);
        };
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this removal, a press still held when the view leaves the window would keep
        // firing through the reposting chain.
        handler.removeCallbacks(clickRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (listener != null) listener.onContinuousClick();
            // With a hold of 1 second, the listener fires at 0, 600, 700, 800 and 900 ms. Move
            // events neither start nor stop the chain.
            handler.postDelayed(clickRunnable, 600);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            handler.removeCallbacks(clickRunnable);
        }
        return super.onTouchEvent(event);
    }

    public void setOnContinuousClickListener(OnContinuousClickListener listener) {
        this.listener = listener;
    }

}
