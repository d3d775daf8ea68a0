package unnamed;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.models.data.db.VideoProjectInfo;

import java.sql.SQLException;
import java.util.List;

/**
 * Appends to a project's log and error data; the row is created on the first write. A failed write
 * is logged and reported, never thrown, so logging cannot break the edit it describes.
 */
public class VideoProjectInfoDao {
    private final Dao<VideoProjectInfo, Integer> dao;

    public VideoProjectInfoDao(DatabaseHelper helper) throws SQLException {
        dao = helper.getDao(VideoProjectInfo.class);
    }

    /**
     * Null when nothing was written for the project yet.
     */
    public synchronized VideoProjectInfo findByProject(VideoProject project) {
        try {
            List<VideoProjectInfo> rows = dao.queryBuilder().where()
                    .eq(VideoProjectInfo.PROJECT_ID, new SelectArg(project.getId())).query();
            return rows.isEmpty() ? null : rows.get(0);
        } catch (SQLException e) {
            report(e);
            return null;
        }
    }

    /**
     * Appends text such as " DELETE[12]" to the project's log.
     */
    public synchronized void recordChange(VideoProject project, String text) {
        if (text == null) {
            return;
        }
        VideoProjectInfo info = findOrCreate(project);
        info.appendLogData(text);
        save(info);
    }

    public synchronized void logError(VideoProject project, String text) {
        if (text == null) {
            return;
        }
        VideoProjectInfo info = findOrCreate(project);
        info.appendErrorData(text);
        save(info);
    }

    /**
     * Stores when the project was last changed (ms since the epoch).
     */
    public synchronized void updateModifiedAt(VideoProject project, long time) {
        if (project == null) {
            return;
        }
        VideoProjectInfo info = findOrCreate(project);
        info.setModifiedAt(time);
        save(info);
    }

    private VideoProjectInfo findOrCreate(VideoProject project) {
        VideoProjectInfo info = findByProject(project);
        return info != null ? info : new VideoProjectInfo(project.getId());
    }

    private void save(VideoProjectInfo info) {
        try {
            dao.createOrUpdate(info);
        } catch (SQLException e) {
            report(e);
        }
    }

    private static void report(SQLException e) {
        Logger.log(e);
        ErrorReporter.getInstance().report(e, VideoProjectInfoDao.class.getSimpleName());
    }
}
