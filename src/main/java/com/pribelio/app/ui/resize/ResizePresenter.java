/*
 * Base presenter for the resize screen: it finds the active project and the clip to edit, asks the
 * subclass for a title, then sends the ResizeView a thumbnail with the clip's rotation, flip, zoom
 * and offset. Either init or initWithClip must run before applyZoomOffset, because both fill the
 * shared project and clip fields that every later call reads. applyZoomOffset writes the new zoom
 * and offset back to the clip's stored row, while onZoomChanged, onBackgroundColorChanged and
 * onReset are empty hooks for subclasses.
 */
package com.pribelio.app.ui.resize;

import android.content.Context;

import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;

import java.sql.SQLException;

import unnamed.BasePresenter;
import unnamed.ErrorReporter;
import unnamed.Logger;
import unnamed.VideoLayout;

public abstract class ResizePresenter extends BasePresenter<ResizeView> {

    protected VideoClip clip;

    protected VideoProject project;
    protected String filePath;
    /**
     * Mode 1 shows the thumbnail without padding and mode 2 caps the copied clip's duration; it is
     * assigned before the copy is made because createClipCopy reads it.
     */
    protected int mode;

    public void init(Context context, int mode, int width, int height, int clipId, String filePath) {
        this.mode = mode;
        this.filePath = filePath;

        project = VideoProjectScope.getInstance().getActiveProject(context);
        // With no active project the method stops here, leaving clip unset and the view untouched.
        if (project == null) {
            Logger.error(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
            return;
        }

        try {
            // -1 means there is no stored clip, so the project's first clip is copied in memory
            // with the given file instead of being loaded by id.
            if (clipId != -1) {
                clip = getDatabaseHelper(context).videoClipDao().queryForId(clipId);
            } else {
                VideoClip originalClip = project.getClipByIndex(0);

                // create temporary copy of clip
                clip = createClipCopy(originalClip);
                clip.setProject(project);
            }
        } catch (Exception e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, ResizePresenter.class.getSimpleName());
            return;
        }

        updateTitle();
        // Padding is added for every mode except 1.
        updateView(mode != 1);
    }

    public void initWithClip(VideoProject project, VideoClip videoClip) {
        this.mode = 1;

        this.project = project;
        this.clip = videoClip;

        updateTitle();
        updateView(false);
    }

    public void onZoomChanged(float percent) {}

    public void onBackgroundColorChanged(int color) {}

    public void applyZoomOffset(float zoom, float offsetX, float offsetY, Context context, VideoLayout videoLayout) {
        try {
            clip.setZoomFactor(zoom);
            clip.setOffset(offsetX, offsetY);
            // update() persists the new zoom and offset; an SQLException is logged and reported,
            // not passed to the caller.
            clip.update();
        } catch (SQLException e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, ResizePresenter.class.getSimpleName());
        }
    }

    public void onReset() {}

    protected abstract void updateTitle();

    private VideoClip createClipCopy(VideoClip originalClip) {
        VideoClip dst = new VideoClip(originalClip);
        dst.setFile(filePath);
        dst.setType(1);
        dst.setRotateAngle(0); // reset rotation for photo

        // in mode 2 the duration is capped at 6500 ms
        if (mode == 2) {
            // Example: a 9000 ms project gives a 6500 ms copy and a 4000 ms project a 4000 ms
            // copy; other modes keep the duration copied from the original.
            if (project.getDuration() > 6500) {
                dst.setDuration(6500);
            } else {
                dst.setDuration(project.getDuration());
            }
        }

        return dst;
    }

    private void updateView(boolean addPadding) {

        String digitalThumbnailPath = clip.generateThumbnailFromVideoFile();

        boolean defaultOrientation = addPadding || project.isInSquare();
        if (!defaultOrientation) {
            // orientations are read here but not used
            project.getOrientation();
            clip.getOrientation();
        }

        // The addPadding flag fills the view's showSpiner parameter; orientation comes from the
        // project, while rotation, flip, zoom and offset come from the clip.
        getView().showThumbnail(digitalThumbnailPath, project.getOrientation(), addPadding, 0.7F, 4, clip.getRotateAngle(),
                clip.isFlipped(), clip.getZoomFactor(), clip.getOffsetX(), clip.getOffsetY());
    }

    private DatabaseHelper getDatabaseHelper(Context context) {
        return DatabaseHelper.getInstance(context);
    }

}
