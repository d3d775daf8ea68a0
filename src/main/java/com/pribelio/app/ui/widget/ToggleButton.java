/*
 * Draws a two-state switch from a background bitmap carrying an ON or OFF label and a thumb bitmap
 * that slides between a left and a right position. A click calls toggle, which flips the state,
 * notifies the listener and starts a 750 ms Scroller slide; onDraw polls the scroller and requests
 * another frame until the slide ends. drawToggleState saves the canvas and onDraw restores it, so
 * the two calls must stay paired. The measured size is the background bitmap plus padding.
 */
package com.pribelio.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.Styleables;

import java.util.Locale;

import unnamed.DensityUtil;
import unnamed.TypefaceCache;

public class ToggleButton extends View {
	private final int dotMargin, textMargin, textSizePx;
	protected boolean checked;
	private OnCheckedChangeListener listener;
	protected Paint textPaint;
	private String onText, offText;
	private Scroller scroller;
	private Bitmap backgroundBitmap;
	protected Bitmap thumbBitmap;
	
	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		dotMargin = context.getResources().getDimensionPixelSize(R.dimen.toggle_button_margin);
		textMargin = this.dotMargin;
		textSizePx = context.getResources().getDimensionPixelSize(R.dimen.toggle_button_text_size);

		loadAttributes(attrs);
	}

	/**
	 * Only the styled attribute at index 14 of Styleables.TextAppearance replaces the default bold
	 * typeface name.
	 */
	private void loadAttributes(AttributeSet attrs) {
		String typefaceName = getContext().getString(R.string.typeface_bold);


		TypedArray atributes = getContext().obtainStyledAttributes(attrs, Styleables.TextAppearance);

		int numAtributes = atributes.getIndexCount();

		for (int i = 0; i < numAtributes; i++) {
			int atributeIndex = atributes.getIndex(i);
			switch (atributeIndex) {
				case 14:
					typefaceName = atributes.getString(atributeIndex);
					break;
			}
		}

		atributes.recycle();

		Typeface typeface = TypefaceCache.loadTypeface(getContext(), typefaceName);

		loadBitmaps();

		onText = getResources().getString(R.string.on).toUpperCase(Locale.US);
		offText = getResources().getString(R.string.off).toUpperCase(Locale.US);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(textSizePx);
		textPaint.setTypeface(typeface);

		scroller = new Scroller(getContext());

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}
	
	private int getDotLeft() {
		return DensityUtil.dpToPx(1);
	}
	
	private int getDotRight() {
		// Thumb rests 1dp from the right edge: width 100, 3 px per dp and a 40 px thumb give 57.
		return getWidth() - DensityUtil.dpToPx(1) - thumbBitmap.getWidth();
	}

	public void toggle() {
		checked = !checked;

		// The listener hears the new state before the slide starts; setChecked neither notifies
		// nor animates.
		if (listener != null) {
			listener.onCheckedChanged(checked);
		}

		// A slide still running starts from the thumb's current x, so reversing mid-slide has no
		// jump; otherwise it starts from the opposite end.
		int startX = scroller.isFinished() ? (checked ? getDotLeft() : getDotRight()) : scroller.getCurrX();
		if (checked) {
			scroller.startScroll(startX, 0, getDotRight() - startX, 0, 750);
		}
		else {
			scroller.startScroll(startX, 0, getDotLeft() - startX, 0, 750);
		}

		invalidate();
	}
	
	protected Bitmap getBackgroundBitmap() {
		return backgroundBitmap;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawToggleState(canvas, checked);
		// Once the scroller finishes, the thumb is drawn at its resting end; while it runs, each
		// frame moves it to the current x and posts another invalidate.
		if (scroller.isFinished())
			canvas.translate(((checked ? getDotRight() : getDotLeft())), (getHeight()-thumbBitmap.getHeight())/2);
		else {
			if (scroller.computeScrollOffset()){
				canvas.translate(scroller.getCurrX(), (getHeight()-thumbBitmap.getHeight())/2);
				postInvalidate();
			}
		}
		canvas.drawBitmap(thumbBitmap, 0, 0, textPaint);

		// Restores the save made inside drawToggleState.
		canvas.restore();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; the view always asks for the background size plus
		// padding.
		int desiredWidth = getPaddingLeft() + getPaddingRight();
		int desiredHeight = getPaddingTop()  + getPaddingBottom();
		setMeasuredDimension(
				getBackgroundBitmap().getWidth() + desiredWidth,
				getBackgroundBitmap().getHeight() + desiredHeight);	
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	protected void loadBitmaps(){
		backgroundBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.on_off_bg);
		thumbBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.on_off_dot);
	}
	
	protected void drawToggleState(Canvas canvas, boolean checked) {
		canvas.drawBitmap(getBackgroundBitmap(), 0, 0, textPaint);
		String text = checked ? onText : offText;
		// ON text is left-aligned at the margin and OFF text right-aligned: width 120, margin 8
		// and text 30 px wide give x = 82.
		int x = checked ? dotMargin : getWidth() - textMargin - (int) textPaint.measureText(text);
		// Adding a third of the text size places the baseline so the label sits near the vertical
		// center.
		float y = getHeight() / 2 + (textPaint.getTextSize() / 3.0f);

		canvas.drawText(text, x, y, textPaint);
		canvas.save();
	}

	public interface OnCheckedChangeListener {

		void onCheckedChanged(boolean checked);
	}
}
