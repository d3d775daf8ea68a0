package unnamed;

/**
 * Click on a clip of the editor's clip list.
 */
public interface ClipClickListener {

    /**
     * selectionState is 1 when the clip became selected and 2 when the already selected clip was
     * clicked again.
     */
    void onClipClicked(int position, int selectionState);
}
