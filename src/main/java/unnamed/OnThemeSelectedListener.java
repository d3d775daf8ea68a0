package unnamed;

import android.view.View;

/**
 * Hears taps on the rows of the style screen's theme list.
 */
public interface OnThemeSelectedListener {

    /**
     * @param itemView the tapped row
     * @param position the row now selected
     */
    void onThemeSelected(View itemView, int position);
}
