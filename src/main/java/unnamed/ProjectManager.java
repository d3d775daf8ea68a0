package unnamed;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.SubtitleData;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoFrame;
import com.pribelio.app.entity.VideoProject;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The undo history of the project being edited. Before each edit the editor saves the project's
 * stored state (its row, clips with their frames, sounds and texts, all with their ids); undo writes the
 * latest saved state back to the database. The history belongs to one project: saving the state of
 * another project starts a new history. Files are never deleted here, so the clips of an older
 * state still find theirs.
 */
public final class ProjectManager {

    /** The oldest states are dropped past this count. */
    static final int MAX_HISTORY = 10;

    private static ProjectManager instance;

    private final Deque<VideoProject> history = new ArrayDeque<>();
    private int projectId = -1;

    private ProjectManager() {
    }

    public static synchronized ProjectManager getInstance() {
        if (instance == null) {
            instance = new ProjectManager();
        }
        return instance;
    }

    /**
     * Drops the history, for example when the editor closes. The next getInstance starts empty.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.clear();
        }
        instance = null;
    }

    /**
     * Saves the current state of the project as the newest undo step. Null or unsaved projects are
     * ignored; a failure is reported and leaves the history as it was.
     */
    public synchronized void saveProjectState(VideoProject project) {
        if (project == null || !project.isCreated()) {
            return;
        }
        try {
            // The stored state is copied, not the caller's object, whose lists may be out of date
            // (or missing, for a project made in memory); undo writes back against the store too.
            VideoProject source = DatabaseHelper.getInstance().videoProjectDao().getDao().queryForId(project.getId());
            if (source == null) {
                return;
            }
            VideoProject state = new VideoProject(source, true);

            if (projectId != project.getId()) {
                history.clear();
                projectId = project.getId();
            }
            history.push(state);
            while (history.size() > MAX_HISTORY) {
                history.removeLast();
            }
        } catch (Exception e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, ProjectManager.class.getSimpleName());
        }
    }

    /**
     * Whether an undo step is saved.
     */
    public synchronized boolean hasHistory() {
        return !history.isEmpty();
    }

    public synchronized void clear() {
        history.clear();
        projectId = -1;
    }

    /**
     * Writes the newest saved state of the project back to the database and removes it from the
     * history. Rows added since are deleted, changed rows are put back and deleted rows are
     * stored again (with new ids). Held entity objects are stale afterwards: the project must be
     * read again. Returns false when there is nothing to undo for this project.
     */
    public synchronized boolean restoreProjectState(VideoProject project) throws SQLException {
        if (project == null || project.getId() != projectId || history.isEmpty()) {
            return false;
        }
        final VideoProject state = history.pop();
        final DatabaseHelper helper = DatabaseHelper.getInstance();
        final Dao<VideoProject, Integer> projectDao = helper.videoProjectDao().getDao();
        final Dao<VideoClip, Integer> clipDao = helper.videoClipDao();
        final Dao<VideoFrame, Integer> frameDao = helper.videoFrameDao();
        final Dao<AudioData, Integer> audioDao = helper.audioDao();
        final Dao<SubtitleData, Integer> textDao = helper.textDao();

        try {
            TransactionManager.callInTransaction(helper.getConnectionSource(), () -> {
                VideoProject current = projectDao.queryForId(state.getId());
                if (current == null) {
                    throw new SQLException("Project " + state.getId() + " no longer exists");
                }

                Set<Integer> clipIds = new HashSet<>();
                for (VideoClip clip : state.getClipList()) {
                    clipIds.add(clip.getId());
                }
                for (VideoClip clip : current.getClipList()) {
                    if (!clipIds.contains(clip.getId())) {
                        deleteFrames(frameDao, clip.getId());
                        clipDao.deleteById(clip.getId());
                    }
                }
                for (VideoClip clip : state.getClipList()) {
                    if (clipDao.idExists(clip.getId())) {
                        clipDao.update(clip);
                        deleteFrames(frameDao, clip.getId());
                    } else {
                        clipDao.create(clip);
                    }
                    // The frames point at this clip object, so they take its id, new or not.
                    for (VideoFrame frame : clip.getVideoFrames()) {
                        frame.setVideoClip(clip);
                        frameDao.create(frame);
                    }
                }

                restoreRows(audioDao, current.getSoundList(), state.getSoundList());
                restoreRows(textDao, current.getSubtitleList(), state.getSubtitleList());

                projectDao.update(state);
                return null;
            });
        } finally {
            // Cached objects may hold the undone values or point at deleted rows.
            clipDao.clearObjectCache();
            frameDao.clearObjectCache();
            audioDao.clearObjectCache();
            textDao.clearObjectCache();
        }
        return true;
    }

    private static void deleteFrames(Dao<VideoFrame, Integer> frameDao, int clipId) throws SQLException {
        DeleteBuilder<VideoFrame, Integer> delete = frameDao.deleteBuilder();
        delete.where().eq("clip_id", clipId);
        delete.delete();
    }

    /**
     * Deletes the current rows that the saved state does not hold, then stores the saved rows.
     */
    private static <T> void restoreRows(Dao<T, Integer> dao, Collection<T> current, Collection<T> saved)
            throws SQLException {
        Set<Integer> savedIds = new HashSet<>();
        List<T> savedRows = saved != null ? new ArrayList<>(saved) : new ArrayList<T>();
        for (T row : savedRows) {
            savedIds.add(dao.extractId(row));
        }
        if (current != null) {
            for (T row : new ArrayList<>(current)) {
                Integer id = dao.extractId(row);
                if (!savedIds.contains(id)) {
                    dao.deleteById(id);
                }
            }
        }
        for (T row : savedRows) {
            if (dao.idExists(dao.extractId(row))) {
                dao.update(row);
            } else {
                dao.create(row);
            }
        }
    }
}
