/*
 * Keeps a project's sound entries in step with storage and the timeline. Each editing call writes
 * or deletes an AudioData row, rebuilds the sorted list of tracks and music, and recomputes
 * durations against the project length. setProject must run before the methods that read the
 * project field, or they fail on null. Changes go to one optional SoundListener, which gets either
 * the sorted list or the project's full sound list. The static loadAudioList does the same
 * sort-and-bound step without touching any instance state.
 */
package unnamed;

import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.AudioDataManager;
import com.pribelio.app.entity.VideoProject;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AudioTrackEditor {
    /**
     * Assigned only through setProject and null until then.
     */
    private VideoProject project;

    private DatabaseHelper databaseHelper = DatabaseHelper.getInstance();

    /**
     * Sorted tracks-and-music view, rebuilt after each write; only reload passes it on, to the
     * listener.
     */
    private List<AudioData> audioList;

    private SoundListener listener;

    /**
     * Builds the sorted tracks-and-music list for any project and bounds its durations by the
     * project length, with no editor state involved.
     */
    public static List<AudioData> loadAudioList(VideoProject project) {
        List<AudioData> audioList = getSortedTracksAndMusic(project);

        AudioDataManager.updateBoundedAudioDurations(audioList, project.getDuration());

        return audioList;
    }

    /**
     * Queues a background update of the row and ignores the Boolean result; a null audio is
     * skipped.
     */
    private void saveAudioAsync(final AudioData audio) {
        if (audio != null) {
            TaskRunner.execute(new Task<Boolean>() {

                @Override
                public Boolean doInBackground() throws Exception {
                    audio.update();
                    return true;
                }
            });
        }
    }

    public void setListener(SoundListener listener) {
        this.listener = listener;
    }

    /**
     * Bounds only the sorted tracks and music, then updates unbounded durations across the whole
     * sound list, and notifies the listener with the sorted list alone.
     */
    public void reload() {
        audioList = getSortedTracksAndMusic(project);

        AudioDataManager.updateBoundedAudioDurations(audioList, project.getDuration());
        AudioDataManager.updateUnboundedAudioDurations(project.getSoundList(), project.getDuration());

        if (listener != null) {
            listener.onSoundsChanged(audioList);
        }
    }

    /**
     * Save changes in audio data to DB and update durations
     *
     * @param audio
     */
    public void updateAudio(AudioData audio) {
        // If the write throws, the error is reported and logged and the cached list is not
        // rebuilt.
        try {
            audio.update();
            audioList = getSortedTracksAndMusic(project);

            AudioDataManager.updateBoundedAudioDurations(audioList, project.getDuration());
        } catch (SQLException e) {
            ErrorReporter.getInstance().report(e, AudioTrackEditor.class.getSimpleName());
            Logger.error(e);
        }
    }

    /**
     * Saves the given audio asynchronously and creates a copy of it shifted by 500 ms
     *
     * @param audio
     * @return
     */
    public AudioData duplicateAudio(AudioData audio) {
        // The copy starts 500 ms after the original's pure start; an entry at 9700 ms in a 10000
        // ms project gives 10200, which exceeds the length and throws before anything is saved.
        long newStart = audio.getPureStartTime() + 500;
        if (newStart > project.getDuration()) {
            throw new IllegalArgumentException();
        }

        // The original is queued for a background save before the copy is built and added to the
        // project.
        saveAudioAsync(audio);

        return createAudio(audio.getTitle(), audio.getType(), audio.getFile(), audio.getVolume(), newStart,
                audio.getDuration(), audio.getOffsetStart(), audio.getOffsetEnd(), audio.getFadeIn(), audio.getFadeOut());
    }

    /**
     * Recomputes bounded and unbounded durations for this one entry only; the cast picks the
     * Collection overload of the listener at compile time.
     */
    public void refreshSingleAudio(AudioData audioData) {
        List<AudioData> updatedAudioList = Collections.singletonList(audioData);
        AudioDataManager.updateBoundedAudioDurations(updatedAudioList, project.getDuration());
        AudioDataManager.updateUnboundedAudioDurations(updatedAudioList, project.getDuration());

        if (listener != null) {
            listener.onSoundsChanged((Collection<AudioData>) updatedAudioList);
        }
    }

    /**
     * Filters the project's sounds down to tracks and music and sorts them ascending with the
     * manager's comparator; an empty list comes back unsorted.
     */
    private static List<AudioData> getSortedTracksAndMusic(VideoProject project) {
        List<AudioData> tracksAndMusicList = AudioDataManager.getTracksAndMusicList(project.getSoundList());

        if (tracksAndMusicList.size() > 0) {
            Collections.sort(tracksAndMusicList, new AudioDataManager.AudioDataAscComparator());
        }

        return tracksAndMusicList;
    }

    public void notifyListener() {
        if (listener != null) {
            listener.onSoundsChanged(project.getSoundList());
        }
    }

    /**
     * The listener hears about the current sound list first, then again through reload about the
     * freshly sorted list, so it gets two callbacks.
     */
    public void reloadAndNotify() {
        if (listener != null) {
            listener.onSoundsChanged(project.getSoundList());
        }

        reload();
    }

    /**
     * Выполняется только для валидных {@link AudioData}. Удаляет запись в БД и пересчитывает длительности.
     *
     * @param audio
     * @throws SQLException
     */
    public void deleteAudio(AudioData audio) throws SQLException {
        // A null audio is ignored; a SQLException from delete propagates and leaves the cached
        // list unrebuilt.
        if (audio != null) {
            audio.delete();

            audioList = getSortedTracksAndMusic(project);

            AudioDataManager.updateBoundedAudioDurations(audioList, project.getDuration());
        }
    }

    public AudioData createAudio(String title, int type, String file, int volume, long start, int duration, int offsetStart, int offsetEnd, int fadeIn, int fadeOut) {
        // A start at or past the project length is clamped to it, so 12000 in a 10000 project
        // becomes 10000, before the project adjusts it further.
        long correctStart = start >= project.getDuration() ? project.getDuration() : start;

        AudioData data = new AudioData();
        data.setFile(file);
        data.setStartTime(project.adjustBubbleStartTime(correctStart));
        data.setDuration(duration);
        data.setTitle(title);
        data.setType(type);
        data.setVolume(volume);
        data.setOffsetStart(offsetStart);
        data.setOffsetEnd(offsetEnd);
        data.setFadeIn(fadeIn);
        data.setFadeOut(fadeOut);

        // Durations are recalculated against the existing sound list before the new entry joins
        // it.
        AudioDataManager.updateDurationsBeforeAdd(data, project.getSoundList(), project.getDuration());

        // Failures while attaching the DAO or adding to the project are reported and logged, and
        // the filled-in object is still returned.
        try {
            data.setDao(databaseHelper.audioDao());

            project.addAudioData(data);

            Logger.debug("Create Sound: %s", data.toString());
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, AudioTrackEditor.class.getSimpleName());
            Logger.error(e);
        }

        return data;
    }

    public void setProject(VideoProject project) {
        this.project = project;
    }

    public void setAudioVolume(AudioData audioData, int volume) throws SQLException {
        if (audioData != null) {
            audioData.setVolume(volume);
            audioData.update();
        }
    }

    /**
     * Deletes each entry whose start is at or past the project length, then rebuilds and re-bounds
     * the list; a SQLException stops the loop and skips the rebuild.
     */
    public void removeOutOfRangeAudio() throws SQLException {
        for (AudioData audio : project.getSoundList()) {
            if (audio.getStartTime() >= project.getDuration()) {
                //удаляем аудио за пределами длительности видео в БД
                audio.delete();
            }
        }

        //обновляем интервалы рабочих аудио на таймлайне
        audioList = getSortedTracksAndMusic(project);
        AudioDataManager.updateBoundedAudioDurations(audioList, project.getDuration());
    }

    /**
     * The editor picks between the two overloads by the static type of the argument it passes.
     */
    public interface SoundListener {
        void onSoundsChanged(List<AudioData> audioList);

        void onSoundsChanged(Collection<AudioData> audioList);
    }
}
