/*
 * Vertical LinearLayout that shows a title row with the selected option above a hidden list of
 * text rows; tapping the title row toggles the list, and tapping an enabled row selects it.
 * setItems inflates one row per string, keeps each row's views in a ListItem, and selects the
 * first row. Every selection, whether it comes from a tap or from setSelectedItemPosition, goes
 * through selectItem, which moves the check mark, copies the text into the title row, collapses
 * the list and then calls the listener. Disabled rows keep their place but switch to a second text
 * view and refuse selection.
 */
package com.pribelio.app.ui.save;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.Styleables;

import java.util.ArrayList;
import java.util.List;

public class CollapsableListView extends LinearLayout {

    private TextView titleView;
    private ImageView selectionMark;
    private ImageView labelMark;
    private TextView selectedOptionView;

    private LinearLayout itemsContainer;

    /**
     * Starts true, and initViews calls collapse so the items container starts hidden as well.
     */
    private boolean collapsed = true;

    private LayoutInflater inflater;
    private List<ListItem> items;

    private ItemSelectedListener itemSelectedListener;

    /**
     * Stays -1 until setItems selects row 0.
     */
    private int selectedPosition = -1;

    public CollapsableListView(Context context) {
        super(context);
        initViews(context, null);
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }
    
    /**
     * Needs at least one string, because with an empty list items.get(0) throws
     * IndexOutOfBoundsException; new rows all start enabled, so row 0 is selected and the listener
     * fires once.
     */
    public void setItems(List<String> items) {
        populateItems(items);
        setSelectedItemPosition(0);
    }
    
    public void setOnItemSelectedListener(ItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }
   
    /**
     * setItems must have run first, since items is null until then; the false returned for a
     * disabled position is dropped here.
     */
    public void setSelectedItemPosition(int position) {
        selectItem(position);
    }
    
    /**
     * Returns false and leaves the selection unchanged for a disabled item. There is no range
     * check here, unlike setItemEnabled. The listener is told with the item text.
     */
    private boolean selectItem(int position) {
        ListItem listItem = items.get(position);
        
        if (!listItem.enabled) {
            return false;
        }
        
        selectedPosition = position;
        updateCheckMarks(position);
        showSelectedText(position);
        // The list collapses on every successful selection, including the one made by setItems.
        collapse();
        
        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(position, listItem.text);
        }
        
        return true;
    }

    private void updateCheckMarks(int position) {
        for (int i = 0; i < items.size(); i++) {
            ListItem listItem = items.get(i);
            if (position == i) {
                listItem.checkMark.setVisibility(View.VISIBLE);
            } else {
                listItem.checkMark.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showSelectedText(int position) {
        selectedOptionView.setText(items.get(position).text);
        selectedOptionView.setTextColor(0xFF111111);
    }
    
    public void showLabelMode() {
        // hideSelectionMark makes the mark INVISIBLE and the next lines set it GONE, so in label
        // mode the mark takes no space.
        hideSelectionMark();
        selectedOptionView.setVisibility(View.INVISIBLE);
        selectionMark.setVisibility(View.GONE);
        labelMark.setVisibility(View.VISIBLE);
    }

    public void disableItem(int position) {
        setItemEnabled(position, false);
    }
    
    public CollapsableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        
        inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_collapsable_list_title, this, true);
        titleView = (TextView) view.findViewById(R.id.collpsable_title_title);
        selectionMark = (ImageView) view.findViewById(R.id.collpsable_title_selection_mark);
        labelMark = (ImageView) view.findViewById(R.id.collpsable_title_label_mark);
        selectedOptionView = (TextView) view.findViewById(R.id.collpsable_title_selected_option);
        itemsContainer = (LinearLayout) view.findViewById(R.id.collpsable_title_items_container);
        
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (collapsed) {
                    expand();
                } else {
                    collapse();                    
                }
            }
        });
                
        collapse();
        
        // Instances created in code pass null and keep the title text from the layout.
        if (attrs != null) {
            // Only the first attribute of the styleable is read as the title, and a missing value
            // becomes an empty title.
            TypedArray arr = getContext().obtainStyledAttributes(attrs, Styleables.CollapsableListView);
            String value = arr.getString(0);
            arr.recycle();
            if (value == null) {
                value = "";
            }
            titleView.setText(value);
            titleView.setTextColor(0xFF111111);
        }
    }
    
    public CollapsableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }
    
    private void collapse() {
        collapsed = true;
        
        itemsContainer.setVisibility(View.GONE);
        // The arrow is rotated 90 degrees when collapsed and 270 when expanded.
        selectionMark.setRotation(90);
    }
    
    private void expand() {
        collapsed = false;
        
        itemsContainer.setVisibility(View.VISIBLE);
        selectionMark.setRotation(270);
    }
    
    private void populateItems(List<String> itemTexts) {
        if (inflater == null) {
            inflater = LayoutInflater.from(getContext());
        }
        
        // The old rows and their ListItems are dropped on each call, so earlier disable calls do
        // not carry over.
        itemsContainer.removeAllViews();
        items = new ArrayList<>();
        
        for (String text : itemTexts) {
            View view = inflater.inflate(R.layout.view_collapsable_list_item, itemsContainer, false);

            ListItem item = new ListItem();
            item.itemView = view;
            item.enabledText = (TextView) view.findViewById(R.id.collapsable_item_title_enabled);
            item.disabledText = (TextView) view.findViewById(R.id.collapsable_item_title_disabled);
            item.checkMark = (ImageView) view.findViewById(R.id.collapsable_item_check);
            item.text = text;
            // The index equals the row's position, and the row's click listener uses it to select
            // the row.
            item.index = items.size();
            
            item.enabledText.setText(text);
            item.enabledText.setTextColor(0xFF111111);
            item.disabledText.setText(text);
            item.disabledText.setTextColor(0xFF111111);
            item.itemView.setOnClickListener(new ItemClickListener(item));
            
            items.add(item);
            itemsContainer.addView(view);
        }
    }
    
    public void hideSelectionMark() {
        selectionMark.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Holds a row's views with its text and position; enabled decides both which text view shows
     * and whether selectItem accepts the row.
     */
    private class ListItem {
        
        private View itemView;
        private TextView enabledText;
        private TextView disabledText;
        private ImageView checkMark;
        
        private String text;
        private int index;
        private boolean enabled = true;
        
    }
    
    private void setItemEnabled(int position, boolean enabled) {
        // Out-of-range positions, and calls made before setItems, are ignored.
        if (items == null || position < 0 || position >= items.size()) {
            return;
        }
        
        ListItem listItem = items.get(position);
        listItem.enabled = enabled;
        // Disabling the selected row does not clear the selection or its check mark.
        listItem.enabledText.setVisibility(enabled == true ? View.VISIBLE : View.GONE);
        listItem.disabledText.setVisibility(enabled != true ? View.VISIBLE : View.GONE);
    }
    
    private class ItemClickListener implements OnClickListener {

        private ListItem item;
        
        public ItemClickListener(ListItem listItem) {
            item = listItem;
        }
        
        @Override
        public void onClick(View v) {
            // A tap on a disabled item does nothing; selectItem notifies the listener once.
            selectItem(item.index);
        }
    }
    
    public static interface ItemSelectedListener {
        /**
         * path receives the selected row's text.
         */
        public void onItemSelected(int index, String path);
    } 
}
