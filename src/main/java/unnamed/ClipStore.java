package unnamed;

import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes clips out of one project for good, as when an import is cancelled or rejected: the later
 * clips move up, the totals are recounted, and a clip's own video file (a service file such as a
 * rendered photo) is deleted when no other clip uses it. Failures are reported, not thrown.
 */
public class ClipStore {
    private final VideoProject project;

    public ClipStore(VideoProject project) {
        this.project = project;
    }

    public void deleteClip(VideoClip clip) {
        if (clip == null) {
            return;
        }
        try {
            project.deleteClipByIdAndDecrementClipsPos(clip.getId());
            // The clip is out of the list now, so only the remaining clips count as users.
            if (clip.isServiceFile() && clip.getFile() != null && project.isClipFramesNotUsed(clip)) {
                FileUtils.deleteFile(clip.getFile());
            }
        } catch (SQLException e) {
            ErrorReporter.getInstance().report(e, ClipStore.class.getSimpleName());
            Logger.error(e);
        }
    }

    public void deleteClips(List<VideoClip> clips) {
        if (clips == null) {
            return;
        }
        for (VideoClip clip : new ArrayList<>(clips)) {
            deleteClip(clip);
        }
    }
}
