// Stand-in for com.takusemba:multisnaprecyclerview's OnSnapListener (the served 1.3.3 is built on
// the old support library, not androidx). Written from this app's callers.
package com.takusemba.multisnaprecyclerview;

/**
 * Told the adapter position of the item the list has settled on.
 */
public interface OnSnapListener {
    void snapped(int position);
}
