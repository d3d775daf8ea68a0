package unnamed;

import android.view.View;

/**
 * Click on an item of a list; view is the item's view and position its adapter position.
 */
public interface ItemClickListener {

    void onItemClick(View view, int position);
}
