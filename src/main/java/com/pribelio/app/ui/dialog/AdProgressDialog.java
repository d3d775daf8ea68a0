package com.pribelio.app.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import unnamed.AdHelper;
import unnamed.ProAwareAdHelper;

/**
 * A progress dialog for long exports that shows a banner ad under the progress while it is up
 * (none for Pro users). The banner is requested when the dialog is shown and released when it
 * closes; without a banner its space is collapsed.
 */
public class AdProgressDialog extends ProgressDialog {
    private final AdHelper adHelper;
    private FrameLayout adContainer;

    public AdProgressDialog(Context context) {
        super(context);
        adHelper = new ProAwareAdHelper(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog's own layout and the banner container are stacked in a column, so a banner
        // never covers the progress or the buttons.
        ViewGroup content = findViewById(android.R.id.content);
        View dialogLayout = content.getChildAt(0);
        content.removeView(dialogLayout);
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(dialogLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        adContainer = new FrameLayout(getContext());
        column.addView(adContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onStart() {
        super.onStart();
        adHelper.bind(adContainer);
    }

    @Override
    protected void onStop() {
        adHelper.release();
        super.onStop();
    }
}
