package unnamed;

/**
 * Hears taps on the rows of the style screen's filter list.
 */
public interface OnFilterSelectedListener {

    /**
     * @param position   the row now selected
     * @param changeType 1 when the row became selected, 2 when the selected row was tapped again
     */
    void onFilterSelected(int position, int changeType);
}
