package unnamed;

/**
 * Marks an edit subpage that works on a selection in the editor's timeline. When such a subpage
 * closes, the editor clears the timeline selection as well.
 */
public interface TimelineFragment {
}
