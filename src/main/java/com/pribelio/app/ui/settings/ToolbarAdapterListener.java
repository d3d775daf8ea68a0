package com.pribelio.app.ui.settings;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Events of the Settings toolbar list (SettingsToolbarAdapter).
 */
public interface ToolbarAdapterListener {

    /**
     * The switch of the row at the adapter position was changed by the user.
     */
    void onItemChecked(View v, int position, boolean isChecked);

    /**
     * The user asked to drag the row (a long press on it).
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
