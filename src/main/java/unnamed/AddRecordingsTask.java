/*
 * Imports camera recordings into a video project on a background thread while a non-cancelable
 * dialog shows a running count. The caller calls setRecordings first, which totals the expected
 * clip count, then optionally setListener, then executes the task. onPreExecute creates the
 * project editor that doInBackground uses. Each recording is routed by mode to the photo,
 * video/time-lapse or stop-motion importer, and each importer hands its clips to addClip, which
 * finishes each clip, advances the shared insert index and collects it. Failure and too-short
 * flags set along the way decide which warning onPostExecute shows before the listener receives
 * the clips.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.AppConstants;
import com.pribelio.app.AppContext;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.entity.RecordMode;
import com.pribelio.app.entity.Recordings;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.exception.ProjectException;
import com.pribelio.app.exception.VideoShortDurationException;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.video.CodecUtils;
import com.pribelio.app.video.ProjectEditor;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AddRecordingsTask extends AsyncTask<Void, Integer, List<VideoClip>> {
    private ProjectEditor clipImporter;
    private VideoProject project;
    private String projectFolder;
    /**
     * Set when a clip comes back null, a render fails, or the result list is empty; onPostExecute
     * shows the warning dialog when it is set.
     */
    private boolean hasFailures;
    /**
     * Set by a short-duration error or by a failed render whose longest input was at most 400;
     * switches the warning to the too-short title and message.
     */
    private boolean clipTooShort;
    /**
     * Passed to the listener as the second argument of onClipsAdded.
     */
    private boolean anyClipAdded;
    private ProjectEditor.ImportCallback listener;
    private List<Recordings.Recording> recordings;
    /**
     * Total file count over all recordings, computed by setRecordings; it is the denominator of
     * the progress text and picks the plural too-short message when above 1.
     */
    private int clipCount;
    private TextView messageView;
    private Context appContext;
    /**
     * Filled by addClip and returned from doInBackground, so onPostExecute receives this same
     * list.
     */
    private ArrayList<VideoClip> importedClips;
    private androidx.appcompat.app.AlertDialog warningDialog;
    private androidx.appcompat.app.AlertDialog progressDialog;
    /**
     * Counts files whose import reached addClip. Video files that throw, or square time-lapse
     * files whose render fails, skip the tick, so the shown count can end below clipCount.
     */
    private int progress = 0;
    private AppContext settings;
    /**
     * Project position for the next clip; addClip increments it after each non-null clip so
     * successive imports keep recording order.
     */
    private int clipIndex;

    /**
     * Builds both dialogs up front from the caller's context, while the application context is
     * kept for strings and for the editor created in onPreExecute.
     */
    public AddRecordingsTask(Context context, VideoProject project, int clipIndex) {
        appContext = context.getApplicationContext();
        this.project = project;
        this.clipIndex = clipIndex;
        settings = VideoshopApp.from(context).getAppContext();
        // Folder that receives copies of camera-directory files when gallery saving is on.
        this.projectFolder = FileUtils.getVideoPath(project.getId());
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogLayout = inflater.inflate(R.layout.dialog_import_clips, null);
        messageView = dialogLayout.findViewById(R.id.tv_message);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        progressDialog = builder.create();
        // Starts with the generic import-failure message; onPostExecute replaces title and message
        // only for the too-short case.
        warningDialog = DialogHelper.createMessageDialog(context, context.getString(R.string.warning),
                context.getString(R.string.camera_import_fail_message), context.getString(R.string.ok), true, null);
    }

    /**
     * Adds each file as a video clip rotated to the recording's device orientation. A
     * short-duration or database error marks a failure, but the loop still passes the clip,
     * possibly null, to addClip and ticks progress, so every stop-motion file advances the
     * counter.
     */
    private void importStopMotionRecording(Recordings.Recording recording) {
        for (String file : recording.getFileList()) {
            VideoClip clip = null;
            try {
                clip = clipImporter.addVideo(file, clipIndex);
                if (clip != null) {
                    clip.setRotateAngle(recording.deviceOrientation);
                    clip.update();
                }
            } catch (VideoShortDurationException | SQLException e) {
                ErrorReporter.getInstance().report(e, AddRecordingsTask.class.getSimpleName());
                hasFailures = true;
                e.printStackTrace();
            }
            addClip(clip, recording.isSquare);
            incrementProgress();
            anyClipAdded = true;
        }
    }

    /**
     * Handles VIDEO and TIME_LAPSE recordings. Square time-lapse files are probed and re-rendered,
     * then the rendered file is imported and flipped if it came from the front camera. All other
     * files are imported directly and flipped only when not square and from the front camera. A
     * short-duration error sets clipTooShort instead of hasFailures and skips that file's progress
     * tick.
     */
    private void importVideoRecording(Recordings.Recording recording) {
        for (String file : recording.getFileList()) {
            try {
                if (recording.isSquare && recording.mode == RecordMode.TIME_LAPSE) {
                    // Square time-lapse clips are re-rendered into a square video before import
                    List<VideoClip> clips = createClipsFromPath(file, recording.isSquare);
                    file = renderClips(clips, recording.isSquare);
                    // A null path means renderClips failed and already set hasFailures, so this
                    // file adds no clip and no progress tick.
                    if (file != null) {
                        VideoClip clip = clipImporter.addVideo(file, this.clipIndex);
                        if (recording.fromFrontalCamera && clip != null) {
                            flipClip(clip);
                        }
                        addClip(clip, recording.isSquare);
                        incrementProgress();
                        anyClipAdded = true;
                    }
                } else {
                    VideoClip clip = clipImporter.addVideo(file, this.clipIndex);
                    if (!recording.isSquare && recording.fromFrontalCamera && clip != null) {
                        flipClip(clip);
                    }
                    addClip(clip, recording.isSquare);
                    incrementProgress();
                    anyClipAdded = true;
                }
            } catch (VideoShortDurationException e) {
                ErrorReporter.getInstance().report(e, AddRecordingsTask.class.getSimpleName());
                clipTooShort = true;
                Logger.error(e);
            }
        }
    }

    public void setListener(ProjectEditor.ImportCallback listener) {
        this.listener = listener;
    }

    /**
     * Runs on the UI thread before doInBackground. The editor must exist before the import methods
     * run. recordings must already be set, because describeRecordings iterates it and the message
     * starts at 0 of clipCount.
     */
    @Override
    protected void onPreExecute() {
        clipImporter = new ProjectEditor(appContext, project);
        Logger.debug("TaskAddRecordings started: %s", describeRecordings());
        progressDialog.show();
        messageView.setText(appContext.getString(R.string.camera_clips_import_message, 0, clipCount));
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the running count published by incrementProgress.
        messageView.setText(appContext.getString(R.string.camera_clips_import_message, values[0], clipCount));
    }

    /**
     * Dismisses only a showing dialog, so repeated calls do nothing.
     */
    public void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected List<VideoClip> doInBackground(Void... params) {
        // The project state is saved only when the project already has clips, before anything is
        // imported.
        if (project.hasClips()) {
            ProjectManager.getInstance().saveProjectState(this.project);
        }
        importedClips = new ArrayList<>(clipCount);
        // Recordings are processed in list order; a mode outside the four cases adds nothing and
        // ticks no progress.
        for (Recordings.Recording recording : recordings) {
            switch (recording.mode) {
                case PHOTO:
                    importPhotoRecording(recording);
                    break;

                case VIDEO:
                case TIME_LAPSE:
                    importVideoRecording(recording);
                    break;

                case STOP_MO:
                    importStopMotionRecording(recording);
                    break;
            }
        }
        return importedClips;
    }

    /**
     * Must run before execution. Each recording adds its file count; for example, a PHOTO
     * recording with 3 files and a STOP_MO recording with 10 give clipCount 13.
     */
    public void setRecordings(List<Recordings.Recording> recordings) {
        this.recordings = recordings;
        this.clipCount = 0;
        for (Recordings.Recording recording : recordings) {
            switch (recording.mode) {
                case PHOTO:
                case VIDEO:
                case TIME_LAPSE:
                    this.clipCount += recording.getFileList().size();
                    break;

                case STOP_MO:
                    this.clipCount += recording.getFileList().size();
                    break;
            }
        }
    }

    /**
     * With gallery saving on, a photo still in the camera directory is first copied into the
     * project folder and the copy is imported; if copying throws, the original path is used. Every
     * file ticks progress, but anyClipAdded is set only for a non-null clip.
     */
    private void importPhotoRecording(Recordings.Recording recording) {
        boolean needCopy = settings.getSaveToGallery();
        for (String file : recording.getFileList()) {
            if (needCopy && file != null && file.startsWith(AppConstants.CAMERA_DIR)) {
                try {
                    File photoSource = new File(file);
                    File copy = CameraUtils.createMediaFile(projectFolder, true);
                    FileUtils.copyFile(photoSource, copy);
                    file = copy.getAbsolutePath();
                } catch (Exception e) {
                    ErrorReporter.getInstance().report(e, AddRecordingsTask.class.getSimpleName());
                    Logger.error(e);
                }
            }
            VideoClip clip = clipImporter.addClip(file, clipIndex, recording.isSquare);
            addClip(clip, recording.isSquare);
            incrementProgress();
            if (clip != null) {
                anyClipAdded = true;
            }
        }
    }

    /**
     * Produces text such as "Recordings[clipCount=4: PHOTO VIDEO ]", listing each recording's mode
     * in order.
     */
    private String describeRecordings() {
        StringBuilder builder = new StringBuilder();
        builder.append("Recordings[clipCount=");
        builder.append(clipCount);
        builder.append(": ");
        for (Recordings.Recording recording : recordings) {
            builder.append(recording.mode.name());
            builder.append(" ");
        }
        builder.append("]");
        return builder.toString();
    }

    private void incrementProgress() {
        this.progress += 1;
        // publishProgress is called from the background thread; onProgressUpdate then applies the
        // count on the UI thread.
        publishProgress(progress);
    }

    /**
     * A null clip only marks a failure. Otherwise the clip is refreshed. With gallery saving on, a
     * non-photo file still in the camera directory is copied into the project folder, and the clip
     * keeps its source path if the copy fails. The clip is then marked as a camera service file
     * and saved. A database error is reported, yet the clip is still collected and the index still
     * advances.
     */
    private void addClip(VideoClip clip, boolean fromSquare) {
        if (clip == null) {
            hasFailures = true;
        } else {
            try {
                clip.refresh();
                if (settings.getSaveToGallery() && !clip.isPhoto() && clip.getFile().startsWith(AppConstants.CAMERA_DIR)) {
                    String srcPath = clip.getFile();
                    try {
                        File source = new File(srcPath);
                        File destination = CameraUtils.createMediaFile(projectFolder, false);
                        FileUtils.copyFile(source, destination);
                        clip.setFile(destination.getAbsolutePath());
                        clip.setOriginalFile(clip.getFile());
                    } catch (Exception e) {
                        ErrorReporter.getInstance().report(e, AddRecordingsTask.class.getSimpleName());
                        Logger.error(e);
                        clip.setFile(srcPath);
                        clip.setOriginalFile(srcPath);
                    }
                }
                clip.setServiceFile(true);
                clip.setFromCameraFlag(true, fromSquare);
                clip.update();
            } catch (SQLException e) {
                ErrorReporter.getInstance().report(e, AddRecordingsTask.class.getSimpleName());
                Logger.error(e);
            }
            importedClips.add(clip);
            clipIndex++;
        }
    }

    /**
     * Flips the clip and persists it; a database error is reported and logged, and the flipped
     * state is not rolled back.
     */
    private void flipClip(VideoClip clip) {
        clip.flip();
        try {
            clip.update();
        } catch (SQLException e) {
            ErrorReporter.getInstance().report(e, AddRecordingsTask.class.getSimpleName());
            Logger.error(e);
        }
    }

    @Override
    protected void onPostExecute(List<VideoClip> clips) {
        dismissDialog();
        if (clips.isEmpty()) {
            hasFailures = true;
        }
        if (hasFailures) {
            try {
                if (clipTooShort) {
                    warningDialog.setTitle(appContext.getString(R.string.camera_import_fail_too_short_title));
                    if (clipCount > 1) {
                        warningDialog.setMessage(appContext.getString(R.string.camera_multiple_import_fail_too_short_message));
                    } else {
                        warningDialog.setMessage(appContext.getString(R.string.camera_import_fail_too_short_message));
                    }
                }
                warningDialog.show();
            } catch (Exception ex) {
                ErrorReporter.getInstance().report(ex, AddRecordingsTask.class.getSimpleName());
                Logger.error(ex);
            }
        }
        if (listener != null) {
            listener.onClipsAdded(clips, anyClipAdded);
        }
    }

    /**
     * Wraps one path in a list and builds its clips with the service-file flag off.
     */
    private List<VideoClip> createClipsFromPath(String videoPath, boolean isSquare) {
        List<String> videos = new ArrayList<>(1);
        videos.add(videoPath);
        return createClips(videos, isSquare, false);
    }

    /**
     * Probes each file's codec, size and duration, and skips any file with no codec, no size or a
     * duration of -1, so the result may be shorter than the input or empty. The clips are built in
     * memory; this method never calls update on them.
     */
    private List<VideoClip> createClips(List<String> videos, boolean isSquare, boolean isServiceFile) {
        List<VideoClip> clips = new ArrayList<>(videos.size());
        for (String filename : videos) {
            String videoCodec = CodecUtils.getVideoCodec(filename, null);
            if (videoCodec == null) {
                continue;
            }
            int[] videoSize = MediaFileUtils.getVideoSize(filename);
            int videoDuration = (int) MediaFileUtils.getDuration(filename);
            if (videoSize == null || videoDuration == -1) {
                continue;
            }
            VideoClip clip = new VideoClip();
            clip.setProject(project);
            clip.setFile(filename);
            clip.setOriginalFile(filename);
            clip.setCodec(videoCodec);
            if (isSquare) {
                // A square clip takes the shorter side for both dimensions and zooms by the
                // long-to-short ratio; for example, 1280x720 gives 720x720 with zoom 1280/720 ≈
                // 1.78.
                int width = Math.min(videoSize[0], videoSize[1]);
                int height = Math.max(videoSize[0], videoSize[1]);
                clip.setVideoWidth(width);
                clip.setVideoHeight(width);
                clip.setZoomFactor((float) height / width);
            } else {
                clip.setVideoWidth(videoSize[0]);
                clip.setVideoHeight(videoSize[1]);
            }
            clip.setDuration(videoDuration);
            clip.setType(1);
            clip.setServiceFile(isServiceFile);
            clips.add(clip);
        }
        return clips;
    }

    /**
     * Transcodes the usable clips into a new file in the project folder and returns its path. It
     * returns null if it fails. Square output is 720x720, the
     * shorter side of 1280x720. Otherwise the output is 1280x720, with orientation taken from the
     * first clip's width and height.
     */
    private String renderClips(List<VideoClip> clips, boolean isSquare) {
        int clipMaxDuration = 0;
        String outputFile = null;
        try {
            List<VideoClip> resultVideos = new ArrayList<>(clips.size());
            List<String> files = new ArrayList<>(clips.size());
            for (VideoClip clip : clips) {
                // Clips under 50 are left out of the render, but every clip still counts toward
                // clipMaxDuration, which the catch block uses.
                if (clip.getDuration() >= 50) {
                    resultVideos.add(clip);
                    files.add(clip.getFile());
                    Logger.info("added clip duration=" + clip.getDuration() + " file=" + clip.getFile());
                }
                if (clip.getDuration() > clipMaxDuration) {
                    clipMaxDuration = clip.getDuration();
                }
            }
            // An empty selection or a missing file throws into the catch block, which reports it
            // and returns null.
            if (files.size() == 0) {
                throw new ProjectException(appContext.getString(R.string.msg_project_is_empty));
            }
            for (String file : files) {
                if (!new File(file).exists()) {
                    throw new ProjectException(appContext.getString(R.string.msg_project_is_corrupted));
                }
            }
            File outputFile1 = CameraUtils.createMediaFile(projectFolder, false);
            outputFile = outputFile1.getAbsolutePath();
            Logger.info("output filename %s", outputFile);
            VideoTranscoder transcoder = VideoTranscoder.create(appContext, project);
            transcoder.setOutputPath(outputFile);
            Point defaultVideoSize = new Point(1280, 720);
            if (isSquare) {
                int value = Math.min(defaultVideoSize.x, defaultVideoSize.y);
                transcoder.setWidth(value);
                transcoder.setHeight(value);
                transcoder.setOrientation(VideoLayout.Orientation.SQUARE);
            } else {
                transcoder.setWidth(defaultVideoSize.x);
                transcoder.setHeight(defaultVideoSize.y);
                VideoClip clip = clips.get(0);
                // Equal width and height counts as portrait.
                if (clip.getVideoWidth() > clip.getVideoHeight()) {
                    transcoder.setOrientation(VideoLayout.Orientation.LANDSCAPE);
                } else {
                    transcoder.setOrientation(VideoLayout.Orientation.PORTRAIT);
                }
            }
            transcoder.setTransition(VideoSettings.NONE);
            transcoder.setCloneAudioEnabled(true);
            transcoder.setSmoothScaling(false);
            transcoder.transcodeClips(resultVideos, true);
            project.update();
            // Input files of clips flagged as service files are deleted only after the transcode
            // and the project update succeed.
            for (VideoClip clip : clips) {
                if (clip.isServiceFile() && clip.isVideoFileExist()) {
                    File file = new File(clip.getFile());
                    file.delete();
                }
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, AddRecordingsTask.class.getSimpleName());
            Logger.error(e);
            hasFailures = true;
            outputFile = null;
            // Too-short is inferred from the longest input; for example, inputs of 30 and 45 both
            // fall below 50, the empty selection throws, and a maximum of 45 ≤ 400 sets
            // clipTooShort.
            if (clipMaxDuration <= 400) {
                clipTooShort = true;
            }
        }
        return outputFile;
    }
}
