package unnamed;

import com.pribelio.app.entity.AudioData;

/**
 * A sound (music, track, effect or voice) on the timeline. Two items are equal when they hold the
 * same audio row.
 */
public class AudioItem extends TimelineItem {
    private final AudioData audio;

    public AudioItem(AudioData audio) {
        this.audio = audio;
    }

    @Override
    public AudioData getAudio() {
        return audio;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AudioItem)) {
            return false;
        }
        AudioData other = ((AudioItem) obj).audio;
        if (audio == null || other == null) {
            return audio == other;
        }
        // Rows not yet stored (id 0) are only equal to themselves.
        return audio == other || (audio.getId() != 0 && audio.getId() == other.getId());
    }

    @Override
    public int hashCode() {
        return audio == null ? 0 : audio.getId();
    }
}
