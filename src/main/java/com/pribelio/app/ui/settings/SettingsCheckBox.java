/*
 * A FrameLayout that draws a title and a checkmark and acts as a check-only option: a click can
 * check it but never uncheck it. A group of these therefore behaves like radio buttons when each
 * listener unchecks its siblings. The constructor reads the label, text size and unchecked text
 * color from XML attributes, builds the two child views and applies a typeface. setChecked updates
 * the title color and checkmark visibility, and notifies the listener on every call whether or not
 * the state changed.
 */
package com.pribelio.app.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.Styleables;

import unnamed.DensityUtil;
import unnamed.TypefaceCache;

public class SettingsCheckBox extends FrameLayout implements Checkable {
	
	private boolean checked = false;
	/**
	 * A single listener, replaced by each setOnCheckedChangeListener call.
	 */
	private OnCheckedChangeListener checkedChangeListener;
	
	private TextView titleView;
	private ImageView checkmarkView;
	
	/**
	 * The title color when checked, taken from the primary color. The unchecked color stays white
	 * unless the XML attribute supplies a color resource.
	 */
	private final int checkedTextColor;
	
	private int uncheckedTextColor = Color.WHITE;
	
	public SettingsCheckBox(Context context,
            				AttributeSet attrs) {
		super(context, attrs);
		checkedTextColor = ContextCompat.getColor(context, R.color.color_primary);
		
		loadAttributes(attrs);
	}
	
	private void loadAttributes(AttributeSet attrs) {
		TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, Styleables.SettingsCheckBox, 0, 0);
		
		String label = null;
		int textSize = 0;
		// A text size of 0 and a resource id of -1 mean the attribute was absent, so the defaults
		// are kept.
		int textColorResId = -1;
		
		try {
			// Retrieve the values from the TypedArray
			label = typedArray.getString(1);
			textSize = typedArray.getDimensionPixelSize(3, 0);
			textColorResId = typedArray.getResourceId(2, -1);
		} finally {
		   // release the TypedArray so that it can be reused.
		   typedArray.recycle();
		}
		
		// The child views are created on the constructor path, so titleView and checkmarkView
		// exist before any setChecked call.
		createChildViews();
		titleView.setText(label);
		
		if (textSize != 0) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		
		if (textColorResId != -1) {
			uncheckedTextColor = ContextCompat.getColor(getContext(), textColorResId);
			titleView.setTextColor(uncheckedTextColor);
		}
		
		String typefaceName = getContext().getString(R.string.typeface_light);
		Typeface typeface = TypefaceCache.loadTypeface(getContext(), typefaceName);
		titleView.setTypeface(typeface);
	}
	
	@Override
	public boolean isChecked() {
		return checked;
	}
	
	@Override
	public boolean performClick() {
		// The state is updated before super.performClick, so a click listener already sees the new
		// state.
		toggle();
		
		final boolean handled = super.performClick();
		if (!handled) {
			// View only makes a sound effect if the onClickListener was
			// called, so we'll need to make one here instead.
			playSoundEffect(SoundEffectConstants.CLICK);
		}
		
		return handled;
	}
	
	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		
		// The listener runs even when the value is unchanged; for example, setChecked(false) on an
		// unchecked box still reports false.
		titleView.setTextColor(checked ? checkedTextColor : uncheckedTextColor);
		checkmarkView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
		
		if (checkedChangeListener != null) {
			checkedChangeListener.onCheckedChanged(this, checked);
		}
	}
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		checkedChangeListener = listener;
	}
	
	@Override
	public void toggle() {
		// NOTE: Toggling never unchecks it.
		if (checked) return;
		setChecked(!checked);
	}
	
	private void createChildViews() {
		setClickable(true);
		
		titleView = new TextView(getContext());
		LayoutParams textLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		titleView.setLayoutParams(textLayoutParams);
		titleView.setGravity(Gravity.CENTER);
		
		checkmarkView = new ImageView(getContext());
		LayoutParams checkmarkParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.END);
		checkmarkView.setLayoutParams(checkmarkParams);
		checkmarkView.setImageResource(R.drawable.settings_checkmark);
		DensityUtil.dpToPx(4.0F);
		checkmarkView.setVisibility(View.INVISIBLE);
		
		addView(titleView);
		addView(checkmarkView);
	}
	
	public static interface OnCheckedChangeListener {
		public void onCheckedChanged(Checkable view, boolean isChecked);
	}
}
