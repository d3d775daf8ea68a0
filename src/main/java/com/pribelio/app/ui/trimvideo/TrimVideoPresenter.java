/*
 * Runs a clip-trimming screen with three modes: trim keeps a middle range, cut removes a middle
 * range, and split breaks the clip in two at one point. The fragment reports handle moves and the
 * final confirmation. The presenter stores the range in startTime/endTime, checks it with canTrim,
 * and picks a CutTask or SplitTask in executeTrim. Each task shows a cancellable progress dialog
 * and writes new video files in doInBackground; onPostExecute then points the clip at the first
 * file and refreshes its duration, size, frames and the project totals. setClip must run first,
 * because it loads the project and the clip that the other methods read.
 */
package com.pribelio.app.ui.trimvideo;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoClipManager;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.exception.VideoShortDurationException;
import com.pribelio.app.ui.common.widget.ContinuousClickImageView;
import com.pribelio.app.ui.common.widget.trimtimeline.TrimHandleBase;
import com.pribelio.app.ui.common.widget.trimtimeline.TrimVideoTimelineView;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.video.ProjectEditor;
import com.pribelio.app.video.VideoProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;

import unnamed.AudioTrackEditor;
import unnamed.BasePresenter;
import unnamed.DensityUtil;
import unnamed.ErrorReporter;
import unnamed.ErrorType;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.MediaFileUtils;
import unnamed.ProjectManager;
import unnamed.TimeFormatter;
import unnamed.VideoTranscoder;

/**
 * Presenter for TrimVideoFragment; mode, startTime and endTime are in milliseconds of the clip's
 * own timeline and drive both the preview and the background task.
 */
public class TrimVideoPresenter extends BasePresenter<TrimVideoFragment> {

    /**
     * Trimming mode: 0 - trim, 1 - cut, 2 - split.
     */
    private int mode = 0;

    /**
     * Set by loadActiveProject on each setClip call; the tasks read it for output paths, duration
     * updates and change logs.
     */
    private VideoProject project;

    /**
     * Video clip that we trimming.
     */
    private VideoClip clip;

    /**
     * Start point in the video
     */
    private int startTime;

    /**
     * End point in the video.
     */
    private int endTime;

    TrimVideoPresenter() {
        // Default constructor
    }

    /**
     * If no active project is found, logs the error and dismisses the editor; setClip still goes
     * on to store the clip.
     */
    private void loadActiveProject() {
        project = VideoProjectScope.getInstance().getActiveProject(getView().getActivity());
        if (project == null) {
            Logger.error(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
            getView().dismissEditor();
        }
    }

    /**
     * Execute trim in background for currently setup
     * recording.
     */
    void executeTrim() {
        // When one side is within 100ms of the clip edge only the other part is kept
        // with a CutTask, otherwise both parts are kept with a SplitTask.
        if (mode == 1) { // cut
            // Example: duration 10000, start 50, end 3000 keeps only 3000–10000 in one re-encoded
            // file.
            if (startTime <= 100) {
                new CutTask(clip, endTime, clip.getDuration()).execute();
            } else if ((clip.getDuration() - endTime) <= 100) {
                // The piece after endTime is negligible, so only 0–startTime is kept.
                new CutTask(clip, 0, startTime).execute();
            } else {
                // Both remainders are kept as two files: 0–startTime and endTime–duration.
                new SplitTask(clip, 0, startTime, endTime, clip.getDuration()).execute();
            }
        } else if (mode == 2) { // split
            if (startTime <= 100) {
                // A split point near the start keeps everything from the point to the end as one
                // clip.
                new CutTask(clip, startTime, clip.getDuration()).execute();
            } else if ((clip.getDuration() - startTime) <= 100) {
                new CutTask(clip, 0, startTime).execute();
            } else {
                // The split point ends the first segment and starts the second, e.g. duration 8000
                // at 3000 gives 0–3000 and 3000–8000.
                new SplitTask(clip, 0, startTime, startTime, clip.getDuration()).execute();
            }
        } else { // trim
            // Trim keeps only the selected range, replacing the clip's file with it.
            new CutTask(clip, startTime, endTime).execute();
        }
    }

    /**
     * This method will prevent the trimming tool from processing too short segments,
     * causing an error during the transcoding process.
     */
    public boolean canTrim() {
        // Returns false for a range that would change nothing or leave a piece under 500 ms; any
        // mode outside 0–2 passes straight to true.
        switch (mode) {
            case 0: // trim
                if (startTime == 0 && endTime == clip.getDuration()) {
                    return false;
                }

                // Example: 1200–1600 gives 400 ms, which is rejected.
                if ((endTime - startTime) < 500) {
                    return false;
                }
                break;
            case 1: // cut
                // Length of the remainder to the right of the removed range.
                int right = clip.getDuration() - endTime;

                if (startTime == 0 && right == 0) {
                    return false;
                }

                // Example, duration 10000: start 0, end 3000 gives right 7000 and passes; start
                // 200, end 3000 fails because neither side sits on an edge; exactly 500 on both
                // sides skips this block.
                if (startTime < 500 || right < 500) {
                    // a short side is allowed only at the clip edge while the other side is long enough
                    return (startTime == 0 || right == 0) && (startTime > 500 || right > 500);
                }
                break;
            case 2: // split
                // Reused here as the length of the second piece after the split point.
                right = clip.getDuration() - startTime;

                // Both pieces must exceed 100 ms and be at least 500 ms; duration 8000 split at
                // 7700 leaves 300 and is rejected.
                if (startTime > 100 && right > 100) {
                    if (right < 500 || startTime < 500) {
                        return false;
                    }
                } else {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Setup initial values and Trim Tool.
     *
     * @param clip {@link VideoClip}
     */
    void setClip(VideoClip clip) {
        // The project is loaded before the clip is stored so later calls and tasks see both.
        loadActiveProject();

        this.clip = clip;
        // Each new clip starts with the whole clip selected, and the timeline is set up to match.
        startTime = 0;
        endTime = clip.getDuration();

        getView().setupTimeline(startTime, endTime, endTime);
    }

    void switchMode(int newMode, int startTrim, int endTrim) {
        // Mode is set first because the preview range and captions both depend on it; stored
        // startTime/endTime are left unchanged.
        mode = newMode;
        updateDisplayRange(startTrim, endTrim, false);
        updateTimeLabels(startTrim, endTrim);
    }

    /**
     * Store the selected range and start the operation when it is valid.
     */
    void confirmTrim(int startTrim, int endTrim, boolean fromUser) {
        // Stored before validation so canTrim and executeTrim read the new range.
        startTime = startTrim;
        endTime = endTrim;

        // If the whole clip is selected there is nothing to do.
        if (startTime == 0 && endTime == clip.getDuration()) {
            return;
        }

        if (canTrim()) {
            // With the start at 0 and the end at or past the clip length the editor simply closes
            // with no processing.
            if (startTime == 0 && endTime >= clip.getDuration()) {
                Logger.debug("just close screen");
                getView().dismissEditor();
            } else {
                // The clip's size is the estimate of space needed; nothing starts if free space is
                // below it.
                if (DensityUtil.getFreeSpaceMb() < clip.calculateFilesizeInMb()) {
                    getView().showNoSpaceDialog();
                    return;
                }

                // The trim control is disabled before the background task is started.
                getView().setTrimEnabled(false);
                executeTrim();
            }
        } else {
            // Logs the rejected range before telling the user it is too short.
            Logger.debug("start time " + startTime + "; end time " + endTime);
            getView().showTooShortError();
        }
    }

    void updateHandlePosition(int handle, int startTrim, int endTrim) {
        // In cut mode, moving handle 0 while at least 500 ms remains after the end previews that
        // right remainder and pauses playback; every other case uses updateDisplayRange.
        if (mode == 1 && handle == 0 && clip.getDuration() - endTrim >= 500) {
            getView().setPlayerRange(endTrim, clip.getDuration(), endTrim);
            getView().pausePlayer();
        } else {
            updateDisplayRange(startTrim, endTrim, false);
        }
    }

    /**
     * Update trim tool displays.
     * Move preview position to start time.
     */
    void updateDisplayRange(int startTrim, int endTrim, boolean invert) {

        // Chooses the preview window that shows what will be kept after the operation.
        int vStartTime;
        int vEndTime;

        switch (mode) {
            case 0: // trim
                vStartTime = startTrim;
                vEndTime = endTrim;
                break;
            case 2: // split
                vStartTime = startTrim;
                vEndTime = clip.getDuration();
                break;
            default: // cut
                // Example, duration 10000, start 300, end 4000: the left remainder is under 500
                // and the right one is 6000, so the preview is 4000–10000; otherwise it is
                // 0–startTrim.
                if (invert || startTrim < 500 && clip.getDuration() - endTrim >= 500) {
                    vStartTime = endTrim; // end
                    vEndTime = clip.getDuration();
                } else {
                    vStartTime = 0;
                    vEndTime = startTrim;  // begin start
                }
                break;
        }
        // The playhead is placed at the start of the chosen window.
        getView().setPlayerRange(vStartTime, vEndTime, vStartTime);
    }

    void updateTimeLabels(int startTrim, int endTrim) {

        // Split shows only the split point, in the middle caption.
        if (mode == 2) {
            getView().setCaptions(null, TimeFormatter.formatMillis(startTrim), null);
        } else {
            // Other modes show start, length and end.
            int cutStartTime = startTrim;

            // if cut left mode remap
            if (cutStartTime > endTrim) {
                // Example: start 6000, end 2000, duration 9000 gives captions 6000, 3000 and 9000.
                endTrim = clip.getDuration();
            }

            getView().setCaptions(
                    TimeFormatter.formatMillis(cutStartTime),
                    TimeFormatter.formatMillis(endTrim - cutStartTime),
                    TimeFormatter.formatMillis(endTrim)
            );
        }
    }

    /**
     * Stores the range without checking it; canTrim and confirmTrim do the checking.
     */
    public void setTrimRange(int startTime, int endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Update enable/disable of trim handles.
     */
    public void updateHandleActivation(TrimVideoTimelineView mTrimTimelineView,
                                       ContinuousClickImageView imgHandleBtnMoveLeft,
                                       ContinuousClickImageView imgHandleBtnMoveRight) {
        // Both nudge buttons start enabled and are then turned off where a move would pass a clip
        // edge or the minimum gap.
        imgHandleBtnMoveLeft.setActivated(true);
        imgHandleBtnMoveRight.setActivated(true);

        TrimHandleBase handleBtnL = mTrimTimelineView.getHandleBtnLeft();
        TrimHandleBase handleBtnR = mTrimTimelineView.getHandleBtnRight();
        Logger.error("start: " + mTrimTimelineView.getStartTrim() + "   end: " + mTrimTimelineView.getEndTrim());

        // In split only the left handle is checked: within 5 ms of the clip start disables moving
        // left, within 5 ms of the end disables moving right, and an inactive handle disables
        // both.
        if (mode == 2) {
            if (handleBtnL.isActive()) {
                if (mTrimTimelineView.getStartTrim() <= 5) {
                    imgHandleBtnMoveLeft.setActivated(false);
                } else if (Math.abs(mTrimTimelineView.getStartTrim() - clip.getDuration()) <= 5) {
                    imgHandleBtnMoveRight.setActivated(false);
                }
            } else {
                imgHandleBtnMoveLeft.setActivated(false);
                imgHandleBtnMoveRight.setActivated(false);
            }
        } else {
            // With neither handle selected, neither button has anything to move.
            if (!handleBtnL.isActive() && !handleBtnR.isActive()) {
                imgHandleBtnMoveLeft.setActivated(false);
                imgHandleBtnMoveRight.setActivated(false);
            }
            if (handleBtnL.isActive()) {
                if (mTrimTimelineView.getStartTrim() <= 5) {
                    imgHandleBtnMoveLeft.setActivated(false);
                }
                // When the handles are within 502 ms, the left handle may not move right, which
                // keeps the selection at about 500 ms or more.
                if (Math.abs(mTrimTimelineView.getStartTrim() - mTrimTimelineView.getEndTrim()) <= 502) {
                    imgHandleBtnMoveRight.setActivated(false);
                }
            }
            if (handleBtnR.isActive()) {
                // Within 5 ms of the clip end the right handle cannot move further right, and near
                // the minimum gap it cannot move left.
                if (Math.abs(mTrimTimelineView.getEndTrim() - clip.getDuration()) <= 5) {
                    imgHandleBtnMoveRight.setActivated(false);
                }
                if (Math.abs(mTrimTimelineView.getStartTrim() - mTrimTimelineView.getEndTrim()) <= 502) {
                    imgHandleBtnMoveLeft.setActivated(false);
                }
            }
        }
    }

    /**
     * Trim a video clip by specified range.
     * If it's trim operation - clip will trim in it self.
     * In the split operation a second clip with the same parameters is added.
     */
    private abstract class TrimTask extends AsyncTask<Void, Integer, String> {

        /**
         * Assigned in doInBackground; the file is deleted on cancel or on failure.
         */
        protected String outputPath;

        /**
         * The task keeps its own clip reference, separate from the presenter's field.
         */
        private VideoClip clip;

        /**
         * Created in onPreExecute; progress listeners check it for null before updating.
         */
        protected ProgressDialog progressDialog;

        private int startTrim, endTrim;

        /**
         * Set by background or post-processing failure; onPostExecute uses it to choose between
         * the error path and closing the editor.
         */
        protected Exception error;

        /**
         * Zero range used by SplitTask, which holds its own segment bounds.
         */
        public TrimTask(VideoClip clip) {
            this(clip, 0, 0);
        }

        /**
         * Mode 1 gives the cutting message, 2 the splitting message, and any other value the
         * trimming message.
         */
        private int getTitleResId() {
            switch (mode) {
                case 1:
                    return R.string.trim_message_cutting;
                case 2:
                    return R.string.trim_message_splitting;
            }
            return R.string.trim_message_trimming;
        }

        public ProgressDialog getProgressDialog() {
            return progressDialog;
        }

        public TrimTask(VideoClip clip, int startTrim, int endTrim) {
            this.clip = clip;
            this.startTrim = startTrim;
            this.endTrim = endTrim;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            Logger.debug("delete cancelled task");
            FileUtils.deleteFile(outputPath);

            if (isAttached()) {
                getView().loadClipWhenReady(clip);
            }
        }

        @Override
        protected void onPreExecute() {
            // Back or the cancel button cancels the dialog, which runs cancelTask; touches outside
            // are ignored.
            progressDialog = new ProgressDialog(getView().getActivity());
            ProgressDialog pd = progressDialog;

            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage(getView().getString(getTitleResId()));
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, getView().getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.cancel());
            pd.setOnCancelListener((dialogInterface) -> cancelTask());

            // A failure to show the dialog is reported but does not stop the task.
            try {
                pd.show();
            } catch (Exception ex) {
                ErrorReporter.getInstance().report(ex, TrimVideoPresenter.class.getSimpleName());
                Logger.error(ex);
            }
            getView().resetEditor();
        }

        private void updateClipAfterTrim(String outputPath) throws SQLException, IOException {
            // A missing output file throws before any clip or project data is changed.
            File outputFile = new File(outputPath);
            if (!outputFile.exists()) {
                throw new FileNotFoundException("Output file doesn't exist.");
            }
            Logger.debug("trim time " + startTrim + " - " + endTrim);

            try {
                // A failure to clear old frames is reported but does not stop the update.
                project.deleteClipFramesIfNotUsed(clip);
            } catch (SQLException e) {
                ErrorReporter.getInstance().report(e, TrimVideoPresenter.class.getSimpleName());
                e.printStackTrace();
            }

            // decrease project duration by current clip duration
            project.decreaseDuration(clip.getDuration());

            // update trimmed clip duration
            int trimmedDuration = (int) MediaFileUtils.getDuration(outputPath);
            // The duration is read from the new file, so it reflects the encoded length rather
            // than the requested range.
            clip.setDuration(trimmedDuration);

            // update clip output
            clip.setFile(outputPath);
            // The clip now points at the generated file and is marked as a service file.
            clip.setServiceFile(true);

            // update clip new size
            clip.updateVideoSize();

            // Frames are rebuilt after the size update and before clip.update saves the record.
            VideoClipManager.generateVideoFrames(clip);

            Logger.debug("clip frames " + clip.getVideoFrames().size());
            // save clip with new file
            clip.update();

            // Totals are recounted after the clip is saved, and the audio tracks are reloaded
            // against the changed project.
            project.recountVideoDurationAndFrames();

            AudioTrackEditor audioTrackEditor = new AudioTrackEditor();
            audioTrackEditor.setProject(project);
            audioTrackEditor.reload();

            Logger.debug("new video clip duration: " + trimmedDuration + " project duration: " + project.getDuration());
        }

        /**
         * Main trim method. Trims the clip into a new project video file in the background.
         */
        @Override
        protected String doInBackground(Void... voids) {
            // The input is the clip's current file; the output is a new path in the project's
            // video folder.
            String inputPath = clip.getFile();
            outputPath = FileUtils.getVideoFilePath(project.getId(), "");

            try {
                // trimSegment is supplied by the subclass; on success the change log gets the
                // range.
                trimSegment(inputPath, outputPath, startTrim, endTrim);
                saveTrimLog("", startTrim, endTrim);
            } catch (Exception e) {
                // Any failure is logged to the project, kept in error and the partial file
                // removed; outputPath is still returned, so onPostExecute checks error, not the
                // result.
                DatabaseHelper.getInstance().projectInfoDao().logError(project, Log.getStackTraceString(e));

                this.error = e;
                Logger.error(e);
                FileUtils.deleteFile(outputPath);
            }

            return outputPath;
        }


        /**
         * Update the clip after trimming and close the editor,
         * or show the error and reload the clip.
         */
        @Override
        protected void onPostExecute(String outputVideoPath) {

            // Once the view or activity is gone only a split still trims the clip record, so the
            // original clip matches the second segment already added in the background.
            if (!isAttached() || getView().getActivity() == null || getView().getActivity().isDestroyed()) {
                if (error == null && this instanceof SplitTask) {
                    try {
                        updateClipAfterTrim(outputVideoPath);
                    } catch (Exception e) {
                        DatabaseHelper.getInstance().projectInfoDao().logError(project, Log.getStackTraceString(e));
                        Logger.error(e);
                        // updateClipAfterTrim may already have pointed the clip at this file
                        // before failing, so the file is kept in that case.
                        if (!outputPath.equals(clip.getFile())) {
                            FileUtils.deleteFile(outputPath);
                        }
                    }
                }
                return;
            }

            // The dialog is dismissed only while the view is attached.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (error == null) {
                // The clip is updated only after a successful background run; a failure here turns
                // into the error path below.
                try {
                    updateClipAfterTrim(outputVideoPath);
                } catch (Exception e) {
                    DatabaseHelper.getInstance().projectInfoDao().logError(project, Log.getStackTraceString(e));

                    error = e;
                    Logger.error(e);
                    if (!outputPath.equals(clip.getFile())) {
                        FileUtils.deleteFile(outputPath);
                    }
                }
            }
            if (error != null) {
                // On error the failure is logged, shown and the original clip reloaded into the
                // editor.
                saveTrimLog(ErrorType.TRIM_ERROR, startTrim, endTrim);
                DialogHelper.showError(getView().getActivity(), error);
                getView().loadClipWhenReady(clip);
            } else {
                Logger.debug("finish trim");
                // The resulting file is passed to the media scanner before the editor closes.
                MediaFileUtils.scanFile(getView().getActivity(), clip.getFile());

                getView().closeEditor();
            }
        }

        public void cancelTask() {
            // cancel(true) allows the worker thread to be interrupted; subclasses first flag their
            // encoder or processor.
            cancel(true);
        }

        /**
         * Receives the range in milliseconds as doubles.
         */
        protected abstract void trimSegment(String file, String outputPath, double startTrim, double endTrim) throws Exception;

        protected void saveTrimLog(String message, int startTime, int endTime) {
            // Writes only while attached; a non-empty message replaces the default summary such as
            // " TRIM1[id] (l: start - r: end) ".
            if (isAttached()) {
                String info = " TRIM" + mode + "[" + clip.getId() + "] (l: " + TimeFormatter.formatMillis(startTime) + " - r: " + TimeFormatter.formatMillis(endTime) + ") ";

                if (!message.isEmpty()) {
                    info = message;
                }

                DatabaseHelper.getInstance(getView().getContext()).projectInfoDao().recordChange(project, info);
            }
        }

    }

    /**
     * Re-encodes one range of the clip into a single new file that replaces the clip's file.
     */
    private class CutTask extends TrimTask {

        private VideoTranscoder encoder;

        CutTask(VideoClip clip, int startTrim, int endTrim) {
            super(clip, startTrim, endTrim);
        }

        @Override
        protected void trimSegment(String file, String outputPath, double startTrim, double endTrim) throws Exception{
            // Project state is saved before encoding starts.
            ProjectManager.getInstance().saveProjectState(project);

            // The encoder writes the range at 60 fps with the clip's audio cloned, no soundtrack
            // and no smooth scaling; the range is truncated to whole milliseconds.
            encoder = VideoTranscoder.create(getView().getActivity(), project);
            encoder.setPortraitAllowed(true);
            encoder.setFrameRate(60);
            encoder.setCloneAudioEnabled(true);
            encoder.setIncludeSoundtrack(false);
            encoder.setSmoothScaling(false);
            encoder.setOutputPath(outputPath);
            encoder.setTrimRange((long) startTrim, (long) endTrim);
            // Progress is forwarded to the dialog when it exists.
            encoder.setProgressListener(new VideoTranscoder.ProgressListener() {
                @Override
                public void onProgress(int i) {
                    if (getProgressDialog() != null) {
                        getProgressDialog().setProgress(i);
                    }
                }
            });
            encoder.transcodeClip(clip);
        }

        @Override
        public void cancelTask() {
            // Flags the running transcode to stop, then cancels the AsyncTask.
            if (encoder != null) {
                encoder.setCancelled(true);
            }
            super.cancelTask();
        }
    }

    /**
     * Writes two segments in one VideoProcessor pass; the first replaces the clip's file in
     * onPostExecute and the second is added as a new clip right after it.
     */
    private class SplitTask extends TrimTask {

        /**
         * Segment bounds live here; the superclass range stays 0–0 from TrimTask(clip).
         */
        private int startTrim, endTrim, startTrim2, endTrim2;

        private VideoProcessor videoProcessor;

        SplitTask(VideoClip clip, int startTrim, int endTrim, int startTrim2, int endTrim2) {
            super(clip);
            this.startTrim = startTrim;
            this.startTrim2 = startTrim2;
            this.endTrim = endTrim;
            this.endTrim2 = endTrim2;
        }

        @Override
        protected void trimSegment(String file, String outputPath, double startTrim, double endTrim) throws Exception {

        }

        /**
         * Private, so not an override of TrimTask's method; only this doInBackground calls it,
         * adding the second file at order + 1 and copying offset, flip, rotation, zoom, scale,
         * volume and service flag.
         */
        private void updateClipAfterTrim(String newFile) throws SQLException, VideoShortDurationException {
            ProjectEditor projectEditor = new ProjectEditor(getView().getActivity(), project);
            VideoClip newClip = projectEditor.addVideo(newFile, clip.getOrder() + 1);

            newClip.setOffsetX(clip.getOffsetX());
            newClip.setOffsetY(clip.getOffsetY());
            newClip.setFlipped(clip.isFlipped());

            newClip.setRotateAngle(clip.getRotateAngle());
            newClip.setZoomFactor(clip.getZoomFactor());

            newClip.setScaleFactorX(clip.getScaleFactorX());
            newClip.setScaleFactorY(clip.getScaleFactorY());

            newClip.setVolume(clip.getVolume());
            newClip.setServiceFile(clip.isServiceFile());

            newClip.update();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Project state is saved before processing.
            ProjectManager.getInstance().saveProjectState(project);

            String inputPath = clip.getFile();
            outputPath = FileUtils.getVideoFilePath(project.getId(), "");
            // The second output is a fresh path with "a" appended.
            String outputPath2 = FileUtils.getVideoFilePath(project.getId(), "") + "a";

            try {
                videoProcessor = new VideoProcessor();
                videoProcessor.addSegment(startTrim, endTrim, outputPath);
                videoProcessor.addSegment(startTrim2, endTrim2, outputPath2);
                videoProcessor.setProgressListener(new VideoProcessor.ProgressListener() {
                    // Keeps the highest value seen so the bar never moves backward.
                    private int progress = 0;

                    @Override
                    public void onProgress(int i) {
                        if (getProgressDialog() != null) {
                            if (progress < i) {
                                progress = i;
                            }
                            getProgressDialog().setProgress(progress);
                        }
                    }
                });
                videoProcessor.setSource(inputPath);
                videoProcessor.process(getView().getContext(), project, clip);

                // The second clip is added here in the background; the original clip is switched
                // to the first file later, in onPostExecute.
                updateClipAfterTrim(outputPath2);
                // Logs the boundaries between the two segments; in split both equal the split
                // point.
                saveTrimLog("", endTrim, startTrim2);
            } catch (Exception e) {
                // On failure both outputs are deleted and the error kept for onPostExecute.
                ErrorReporter.getInstance().report(e, TrimVideoPresenter.class.getSimpleName());

                error = e;
                Logger.error(e);
                FileUtils.deleteFile(outputPath);
                FileUtils.deleteFile(outputPath2);
            }

            // The first segment's path is what onPostExecute applies to the original clip.
            return outputPath;
        }

        @Override
        public void cancelTask() {
            // Flags the processor to stop before cancelling the AsyncTask.
            if (videoProcessor != null) {
                videoProcessor.setCancelled(true);
            }
            super.cancelTask();
        }
    }

}
