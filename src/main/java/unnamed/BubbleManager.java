package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds what the editor timeline draws over its frames: the bubbles (subtitle and audio items),
 * the selected bubble, the audio item shown alone in audio mode, and the two marker positions.
 * Marker positions are frame indexes with a fraction; -1 means the marker is not shown.
 */
public class BubbleManager {
    private List<TimelineItem> items = new ArrayList<>();
    private TimelineItem selectedItem;
    private TimelineItem audioItem;
    private boolean audioMode;
    private float instagramPosition = -1;
    private float snapchatPosition = -1;

    public List<TimelineItem> getItems() {
        return items;
    }

    /**
     * The list is kept, not copied, so the timeline can reorder it to change the drawing order.
     */
    public void setItems(List<TimelineItem> items) {
        this.items = items;
        if (selectedItem != null && (items == null || !items.contains(selectedItem))) {
            selectedItem = null;
        }
    }

    public TimelineItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(TimelineItem item) {
        this.selectedItem = item;
    }

    /**
     * Entering audio mode takes the selected item as the audio item when it is an audio bubble;
     * leaving it clears the audio item.
     */
    public void setAudioMode(boolean audioMode) {
        this.audioMode = audioMode;
        audioItem = audioMode && selectedItem != null && selectedItem.isAudio() ? selectedItem : null;
    }

    public TimelineItem getAudioItem() {
        return audioItem;
    }

    /**
     * positions[0] is the first (Instagram) marker and positions[1] the second (Snapchat) one.
     * A null or short array clears the missing markers.
     */
    public void setPositions(float[] positions) {
        instagramPosition = positions != null && positions.length > 0 ? positions[0] : -1;
        snapchatPosition = positions != null && positions.length > 1 ? positions[1] : -1;
    }

    public float getInstagramPosition() {
        return instagramPosition;
    }

    public float getSnapchatPosition() {
        return snapchatPosition;
    }
}
