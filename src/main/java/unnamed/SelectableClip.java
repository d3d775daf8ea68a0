package unnamed;

import com.pribelio.app.entity.VideoClip;

/**
 * A clip in a multi-select list, such as the delete screen, with its selected flag.
 */
public class SelectableClip {
    private final VideoClip clip;
    private boolean selected;

    public SelectableClip(VideoClip clip) {
        this.clip = clip;
    }

    public VideoClip getClip() {
        return clip;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
