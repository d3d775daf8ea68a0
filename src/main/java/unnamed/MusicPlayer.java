package unnamed;

import android.content.Context;

import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.VideoProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Plays a project's sounds (music, effects, voice) along with the video. Each sound has its own
 * player and a VolumeFadePlayer for its fades; syncPosition is called with the project time as the
 * video plays and starts, moves or stops each sound to match it.
 */
public class MusicPlayer {
    /** A playing sound further than this from where it should be is moved. */
    private static final int MAX_DRIFT_MS = 300;

    private final Context context;
    private final List<Track> tracks = new ArrayList<>();
    /** Playback level of all the sounds, as a factor of their own volumes (1 plays them as stored). */
    private float volume = 1f;

    public MusicPlayer(Context context, VideoProject project) {
        this.context = context.getApplicationContext();
        if (project != null && project.getSoundList() != null) {
            setAudioList(project.getSoundList());
        }
    }

    /**
     * Replaces the sounds; those playing before are stopped and released.
     */
    public void setAudioList(Collection<AudioData> audioList) {
        release();
        if (audioList == null) {
            return;
        }
        for (AudioData audio : audioList) {
            // A sound whose file is gone is left out rather than failing on every sync.
            if (audio.getFile() == null || (!audio.isFromAssets() && !FileUtils.fileExists(audio.getFile()))) {
                continue;
            }
            tracks.add(new Track(new VolumeFadePlayer(context, audio, audio.getOffsetStart())));
        }
    }

    /**
     * projectTime is the absolute time of the video in milliseconds. A sound covering that time
     * plays from the matching place in its file; the others are paused.
     */
    public void syncPosition(long projectTime) {
        for (Track track : tracks) {
            AudioData audio = track.fader.getAudio();
            long local = projectTime - audio.getStartTime();
            if (local >= 0 && local < audio.getDuration()) {
                int filePosition = (int) (audio.getOffsetStart() + local);
                if (track.player == null) {
                    track.player = new MediaPlayerWithId();
                }
                if (!track.player.isPlaying() || track.fader.isPaused()) {
                    track.fader.playAt(filePosition, track.player);
                } else if (Math.abs(track.player.getCurrentPosition() - filePosition) > MAX_DRIFT_MS) {
                    track.player.seekTo(filePosition);
                }
            } else if (track.player != null && !track.fader.isPaused()) {
                track.fader.pause();
            }
        }
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Sets the playback level of all the sounds, as a factor of their own volumes (1 plays them as
     * stored). Sounds playing now change at once; a fade under way keeps its own ramp.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        for (Track track : tracks) {
            if (track.player != null) {
                float level = track.fader.getAudio().getVolumeScalar() * volume;
                track.player.setVolume(level, level);
            }
        }
    }

    public void pause() {
        for (Track track : tracks) {
            track.fader.pause();
        }
    }

    public void release() {
        for (Track track : tracks) {
            track.fader.release();
            if (track.player != null) {
                track.player.release();
                track.player = null;
            }
        }
        tracks.clear();
    }

    /**
     * One sound: its fader and, once it has played, its player.
     */
    private static class Track {
        final VolumeFadePlayer fader;
        MediaPlayerWithId player;

        Track(VolumeFadePlayer fader) {
            this.fader = fader;
        }
    }
}
