package unnamed;

import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoClipManager;
import com.pribelio.app.entity.VideoProject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Adds, changes and removes the transition clips of one project. A transition clip sits in the
 * clip list between two clips, records its kind through TransitionUtil and is drawn over the
 * picture of its neighbour; its frames are marked as transition frames and have no files.
 */
public class TransitionEditor {
    private final VideoProject project;

    public TransitionEditor(VideoProject project) {
        this.project = project;
    }

    /**
     * Every transition the picker offers, in its order.
     */
    public static List<TransitionUtil.Type> getTransitions() {
        return Collections.unmodifiableList(Arrays.asList(TransitionUtil.Type.values()));
    }

    /**
     * Inserts a transition of the type at the position; the clips from there on move one place
     * later. Returns the stored transition clip.
     */
    public VideoClip createTransition(TransitionUtil.Type type, int order) throws SQLException {
        VideoClip clip = new VideoClip();
        clip.setProject(project);
        clip.setType(VideoClip.TYPE_TRANSITION);
        TransitionUtil.setType(clip, type);
        clip.setDuration(TransitionUtil.DEFAULT_DURATION);
        clip.setOrder(order);
        VideoClip source = findSource(order, -1);
        if (source != null) {
            TransitionUtil.copySource(source, clip);
        }
        clip.setDao(DatabaseHelper.getInstance().videoClipDao());
        clip.create();

        VideoClipManager.generateVideoFrames(clip, true);
        project.refresh();
        // Two clips now hold this order; every one but the new transition moves one place later.
        VideoClipManager.updateClipsOrderAfterClip(project.getClipList(), clip);
        project.recountVideoDurationAndFrames();
        clip.refresh();
        return clip;
    }

    /**
     * Changes the kind of an existing transition.
     */
    public void setType(VideoClip transition, TransitionUtil.Type type) throws SQLException {
        TransitionUtil.setType(transition, type);
        transition.update();
    }

    /**
     * Gives the transition a new length and frames to match.
     */
    public void setDuration(VideoClip transition, int duration) throws SQLException {
        transition.setDuration(duration);
        transition.update();
        VideoClipManager.generateVideoFrames(transition, true);
        project.recountVideoDurationAndFrames();
    }

    /**
     * Sets an existing transition up again for its current place, as after a move: it takes its
     * picture from its new neighbour and gets new frames.
     */
    public void addTransitionClip(VideoClip transition) throws SQLException {
        VideoClip source = findSource(transition.getOrder(), transition.getId());
        if (source != null) {
            TransitionUtil.copySource(source, transition);
        }
        transition.update();
        VideoClipManager.generateVideoFrames(transition, true);
        project.recountVideoDurationAndFrames();
    }

    /**
     * Deletes the transitions left without a clip before them: one at the start of the project or
     * one right after another transition. Later clips move up. Returns whether any was deleted.
     */
    public boolean removeStrayTransitions() throws SQLException {
        project.refresh();
        List<VideoClip> stray = new ArrayList<>();
        VideoClip previous = null;
        for (VideoClip clip : project.getClipList()) {
            if (clip.isTransition() && (previous == null || previous.isTransition())) {
                stray.add(clip);
                // The one before a stray transition stays the neighbour of the next clip.
                continue;
            }
            previous = clip;
        }
        for (VideoClip clip : stray) {
            project.deleteClipByIdAndDecrementClipsPos(clip.getId());
        }
        if (!stray.isEmpty()) {
            project.updateThumbnail();
            project.update();
            project.refresh();
        }
        return !stray.isEmpty();
    }

    /**
     * The first non-transition clip at or after the position (skipping the clip with excludeId),
     * or else the last one before it.
     */
    private VideoClip findSource(int order, int excludeId) {
        VideoClip before = null;
        int index = 0;
        for (VideoClip clip : project.getClipList()) {
            if (clip.getId() != excludeId && !clip.isTransition()) {
                if (index >= order) {
                    return clip;
                }
                before = clip;
            }
            index++;
        }
        return before;
    }
}
