package unnamed;

import com.pribelio.app.entity.VideoProject;

import java.sql.SQLException;

/**
 * Writes a project's row. Null or never stored projects are left alone; a failure is reported,
 * not thrown.
 */
public final class ProjectSaver {

    private ProjectSaver() {
    }

    public static void save(VideoProject project) {
        if (project == null || !project.isCreated()) {
            return;
        }
        try {
            project.update();
        } catch (SQLException e) {
            ErrorReporter.getInstance().report(e, ProjectSaver.class.getSimpleName());
            Logger.error(e);
        }
    }
}
