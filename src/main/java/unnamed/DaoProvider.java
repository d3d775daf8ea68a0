package unnamed;

/**
 * The database as the presenters see it.
 */
public interface DaoProvider {
    VideoProjectInfoDao projectInfoDao();
}
