/*
 * Fetches the ORMLite DAO for VideoProject once from the DatabaseHelper and returns that same
 * instance on every getDao call.
 */
package unnamed;

import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoProject;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Holds the ORMLite DAO of the projects table.
 */
public class VideoProjectDao {
    private final Dao<VideoProject, Integer> dao;

    public VideoProjectDao(DatabaseHelper helper) throws SQLException {
        // A SQLException here propagates out of the constructor, so no instance exists without its
        // DAO.
        dao = helper.getDao(VideoProject.class);
    }

    public Dao<VideoProject, Integer> getDao() {
        return dao;
    }
}
