package unnamed;

import com.pribelio.app.entity.VideoProject;

/**
 * Project operations as single-value streams.
 */
public class ProjectRepository {

    /**
     * Emits the copy, with its clips, sounds and texts, saved under a new id.
     */
    public Observable<VideoProject> duplicate(VideoProject source) {
        return Observable.create(emitter -> {
            VideoProject copy = new VideoProject(source);
            copy.update();
            emitter.onSuccess(copy);
        });
    }
}
