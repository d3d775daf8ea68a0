package unnamed;

import android.content.Context;

import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoClipManager;
import com.pribelio.app.entity.VideoFrame;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.video.ProjectEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * The clip edits of the editor and the delete screen as streams: each saves the project's state
 * for undo (ProjectManager) before it changes anything, and does its work when subscribed, on the
 * thread the caller picks. Chains start with {@link #observeProject(VideoProject)}.
 */
public class DeleteClipsModel {

    /**
     * Emits the project, to start a chain of edits on it.
     */
    public Observable<VideoProject> observeProject(final VideoProject project) {
        return Observable.create(emitter -> emitter.onSuccess(project));
    }

    /**
     * The project's clips, in order, as a new list.
     */
    public List<VideoClip> clipsOf(VideoProject project) {
        return new ArrayList<>(project.getClipList());
    }

    /**
     * Removes the clip (its files stay for undo); later clips move up, and a transition left
     * without a clip before it goes too.
     */
    public Observable<Boolean> deleteClip(final VideoProject project, final VideoClip clip) {
        return Observable.create(emitter -> {
            ProjectManager.getInstance().saveProjectState(project);
            ProjectEditor.removeClip(project, clip);
            new TransitionEditor(project).removeStrayTransitions();
            emitter.onSuccess(true);
        });
    }

    /**
     * Removes the clips in one undo step, like {@link #deleteClip(VideoProject, VideoClip)}.
     */
    public Observable<Boolean> deleteClipsFunction(final VideoProject project, final List<VideoClip> clips) {
        return Observable.create(emitter -> {
            ProjectManager.getInstance().saveProjectState(project);
            for (VideoClip clip : clips) {
                ProjectEditor.removeClip(project, clip);
            }
            new TransitionEditor(project).removeStrayTransitions();
            emitter.onSuccess(true);
        });
    }

    /**
     * Turns the clip 90 degrees back (see VideoClip.rotate) and points the given timeline frames
     * of the clip at the saved values.
     */
    public Observable<Boolean> rotateClip(final VideoClip clip, final List<VideoFrame> frames) {
        return Observable.create(emitter -> {
            ProjectManager.getInstance().saveProjectState(clip.getProject());
            clip.rotate();
            clip.update();
            if (frames != null) {
                VideoClipManager.updateFramesForClip(clip, frames);
            }
            emitter.onSuccess(true);
        });
    }

    public Observable<Boolean> flipClip(final VideoClip clip) {
        return Observable.create(emitter -> {
            ProjectManager.getInstance().saveProjectState(clip.getProject());
            clip.flip();
            clip.update();
            emitter.onSuccess(true);
        });
    }

    /**
     * Inserts a copy of the clip right after it and emits the copy.
     */
    public Observable<VideoClip> copyClip(final VideoProject project, final VideoClip clip) {
        return Observable.create(emitter -> {
            ProjectManager.getInstance().saveProjectState(project);
            int index = indexOf(project, clip);
            if (index < 0) {
                throw new IllegalArgumentException("Clip " + clip.getId() + " is not in the project");
            }
            emitter.onSuccess(project.copyClipIndex(index));
        });
    }

    /**
     * Sets the length of a transition, or renders a photo clip again at the new length.
     */
    public Observable<Boolean> changeDuration(final Context context, final VideoProject project,
                                              final VideoClip clip, final int duration) {
        return Observable.create(emitter -> {
            ProjectManager.getInstance().saveProjectState(project);
            if (clip.isTransition()) {
                new TransitionEditor(project).setDuration(clip, duration);
            } else {
                new ProjectEditor(context, project).changePhotoClipDuration(clip, duration);
            }
            emitter.onSuccess(true);
        });
    }

    /**
     * Puts a transition of the type after the clip at order: a selected transition, or one already
     * following the clip, gets the new type; otherwise a new one is inserted. Emits the transition.
     */
    public Observable<VideoClip> applyTransition(final Context context, final VideoProject project,
                                                 final TransitionUtil.Type type, final int order) {
        return Observable.create(emitter -> {
            ProjectManager.getInstance().saveProjectState(project);
            TransitionEditor editor = new TransitionEditor(project);
            VideoClip selected = project.getClipByIndex(order);
            VideoClip next = project.getClipByIndex(order + 1);
            VideoClip transition;
            if (selected != null && selected.isTransition()) {
                transition = selected;
                editor.setType(transition, type);
            } else if (next != null && next.isTransition()) {
                transition = next;
                editor.setType(transition, type);
            } else {
                transition = editor.createTransition(type, order + 1);
            }
            emitter.onSuccess(transition);
        });
    }

    /**
     * Puts the project back to the state saved before the last edit. Emits false when there is
     * nothing to undo. The held project object is stale afterwards and must be read again.
     */
    public Observable<Boolean> undoProject(final VideoProject project) {
        return Observable.create(emitter ->
                emitter.onSuccess(ProjectManager.getInstance().restoreProjectState(project)));
    }

    private static int indexOf(VideoProject project, VideoClip clip) {
        int index = 0;
        for (VideoClip item : project.getClipList()) {
            if (item.getId() == clip.getId()) {
                return index;
            }
            index++;
        }
        return -1;
    }
}
