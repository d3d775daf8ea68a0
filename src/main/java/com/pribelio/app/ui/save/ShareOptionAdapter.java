/*
 * Backs a list of share targets whose names and logos come from two parallel resource arrays, read
 * by the same position. Disabled positions are drawn at half opacity, and the pro badge is shown
 * only on the selected position.
 */
package com.pribelio.app.ui.save;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.f2bmp4.videoeditor.R;

import java.util.ArrayList;
import java.util.List;

public class ShareOptionAdapter extends BaseAdapter {
    private TypedArray logos;
    private String[] names;
    private LayoutInflater inflater;
    private List<Integer> disabledOptions = new ArrayList<>();
    /**
     * -1 matches no position, so no badge is shown until setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    public ShareOptionAdapter(Context context) {
        logos = context.getResources().obtainTypedArray(R.array.share_app_logos);
        names = context.getResources().getStringArray(R.array.share_app_names);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Checks for null because setDisabledOptions stores whatever list it is given.
     */
    public boolean isDisabled(int index) {
        return disabledOptions != null && disabledOptions.contains(index);
    }

    public void setSelectedPosition(int index) {
        selectedPosition = index;
    }

    /**
     * Reuses convertView when given. Because the alpha and badge visibility are set on every call,
     * a recycled row never keeps the state of its previous position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_share_option,
                    parent, false);
        }

        TextView nameText = (TextView) convertView.findViewById(R.id.item_share_appname);
        ImageView logoView = (ImageView) convertView.findViewById(R.id.item_share_logo);
        ImageView proView = (ImageView) convertView.findViewById(R.id.item_share_pro_badge);
        nameText.setText(names[position]);
        // -1 is the fallback id when the logo array has no resource at this position.
        logoView.setImageResource(logos.getResourceId(position, -1));

        if (isDisabled(position)) {
            logoView.setAlpha(0.5f);
            proView.setAlpha(0.5f);
        } else {
            logoView.setAlpha(1.0f);
            proView.setAlpha(1.0f);
        }

        proView.setVisibility(position == selectedPosition ?
                View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * The count comes from the names array, so the logo array needs at least as many entries.
     */
    public int getCount() {
        return names.length;
    }

    public void setDisabledOptions(List<Integer> disabledIndices) {
        disabledOptions = disabledIndices;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }
}
