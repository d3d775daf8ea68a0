package unnamed;

import android.content.Context;

import com.pribelio.app.entity.AudioData;

import java.sql.SQLException;

/**
 * The editor's sound panel: the sound selected on the timeline, the volume shown for it (which may
 * differ from the stored one until it is committed) and whether the panel is shown.
 */
public class SoundSettings {
    private AudioData audio;
    private int volume;
    private boolean shown;

    public SoundSettings(Context context) {
        // The panel keeps no reference to the screen that shows it.
    }

    /**
     * Selects the sound, or none with null; the volume is reset to the sound's stored one.
     */
    public void setAudio(AudioData audio) {
        this.audio = audio;
        volume = audio != null ? audio.getVolume() : 0;
    }

    public AudioData getAudio() {
        return audio;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void show() {
        shown = true;
    }

    public void hide() {
        shown = false;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Stores the shown volume on the selected sound when it differs from the stored one.
     */
    public void commit() throws SQLException {
        if (audio != null && audio.getVolume() != volume) {
            audio.setVolume(volume);
            audio.update();
        }
    }
}
