package unnamed;

import com.pribelio.app.entity.SubtitleData;

/**
 * A text on the timeline. Two items are equal when they hold the same subtitle row.
 */
public class SubtitleItem extends TimelineItem {
    private final SubtitleData subtitle;

    public SubtitleItem(SubtitleData subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public SubtitleData getSubtitle() {
        return subtitle;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SubtitleItem)) {
            return false;
        }
        SubtitleData other = ((SubtitleItem) obj).subtitle;
        if (subtitle == null || other == null) {
            return subtitle == other;
        }
        // Rows not yet stored (id 0) are only equal to themselves.
        return subtitle == other || (subtitle.getId() != 0 && subtitle.getId() == other.getId());
    }

    @Override
    public int hashCode() {
        return subtitle == null ? 0 : subtitle.getId();
    }
}
