/*
 * Adds media to a video project, turning each chosen file into a clip row in the database. Photos
 * and GIFs are first rendered into video files, sized from the layout quality, the project's
 * orientation and its background colour. Imports run on a ProgressTask, and buildClip is the
 * shared path: it checks the file, reads its audio track and codec, applies the 50 minimum and the
 * 3,600,000 project total, saves the clip, sets the thumbnail and shifts later clips. The listener
 * field is what the import task reports to; importClipsWithCallback swaps in a wrapper that runs a
 * LayoutCalculator.ClipTask before reaching the listener given to setListener. While the project
 * has no clips, each picture or clip size seen sets its orientation.
 */
package com.pribelio.app.video;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.AppContext;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoClipManager;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.exception.ProjectException;
import com.pribelio.app.exception.SurfaceIllegalStateException;
import com.pribelio.app.exception.VideoShortDurationException;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.video.exception.AudioFormatDamagedException;
import com.pribelio.app.video.exception.VideoMaxDurationException;
import com.pribelio.app.video.exception.VideoSupportException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.ClipStore;
import unnamed.ErrorReporter;
import unnamed.ErrorType;
import unnamed.FileUtils;
import unnamed.ImageFileSource;
import unnamed.LayoutCalculator;
import unnamed.Logger;
import unnamed.MediaFileUtils;
import unnamed.MediaItem;
import unnamed.ProgressTask;
import unnamed.ProjectManager;
import unnamed.PhotoVideoBuilder;
import unnamed.BitmapSource;
import unnamed.BitmapUtils;
import unnamed.Quality;
import unnamed.SessionManager;
import unnamed.VideoLayout;

public class ProjectEditor {
    private Context context;

    private VideoProject project;

    private ClipStore clipStore;

    /**
     * Supplies the clip DAO that buildClip attaches before saving a new clip.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Receives the outcome of an import: the created clips with a flag that is true when any
     * chosen item was a video, the failure, or the cancel.
     */
    public interface ImportCallback {
        void onCancel();

        void onClipsAdded(List<VideoClip> clips, boolean unsupportedFile);

        void onError(Exception e);
    }

    /**
     * Callback that the import task and addClip report to; setListener sets it and
     * importClipsWithCallback replaces it with a wrapper.
     */
    private ImportCallback listener;

    /**
     * Holds the listener last passed to setListener, so each wrapper forwards to it and never to
     * an earlier wrapper.
     */
    private ImportCallback callerListener;

    public ProjectEditor(Context context, VideoProject project) {
        this.context = context;
        this.project = project;
        this.databaseHelper = DatabaseHelper.getInstance(context);
        // Bound to this project; used to delete the clips of a failed or cancelled import.
        clipStore = new ClipStore(this.project);
    }

    /**
     * Deletes the project row and zeroes its id; a null project is ignored, and a database error
     * is reported and logged, not thrown.
     */
    public static void deleteProject(VideoProject project) {
        if (project != null) {
            try {
                project.delete();
                project.setId(0);
            } catch (SQLException e) {
                ErrorReporter.getInstance().report(e, ProjectEditor.class.getSimpleName());

                Logger.error(e);
            }
        }
    }

    /**
     * Renders the photo at path as a video of the project's photo duration, cropped to a square
     * when asked, and stores it as a type 0 clip whose original file is the photo.
     */
    private VideoClip createClip(String path, int order, boolean square)
            throws SurfaceIllegalStateException,
            IOException,
            VideoSupportException,
            VideoShortDurationException,
            VideoMaxDurationException,
            SQLException,
            ProjectException,
            AudioFormatDamagedException {

        String videoPath = createPhotoVideo(path, project.getPhotoDuration(), square);

        return buildClip(videoPath, path, 0, order);
    }

    /**
     * Saves the project once so it gets an id, then fills in the defaults and saves again, because
     * the default title is formatted with that id. Any failure is reported and logged, and the
     * project is still returned, possibly unsaved or without its defaults.
     */
    public static VideoProject createProject(Context context) {
        VideoProject project = new VideoProject();
        project.setDate(new Timestamp(System.currentTimeMillis()));

        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(context);
            project.setDao(helper.videoProjectDao().getDao());
            project.create();

            project.setTitle(context.getString(R.string.project_default_title, project.getId()));
            project.setAuthor(context.getString(R.string.default_author));
            project.setPlace(context.getString(R.string.default_place));
            project.setDate(new Date());
            project.setBackgroundColor(Color.BLACK);
            project.update();
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, ProjectEditor.class.getSimpleName());

            Logger.error(e);
        }

        return project;
    }

    /**
     * Imports the items in order on a background ProgressTask, placing them from targetPosition
     * onward. It reports to whatever listener holds at the moment each callback runs.
     */
    private void importClips(final List<MediaItem> chosenItems, final int targetPosition) {
        final String progressMsgPreffix = context.getString(R.string.gallery_importing) + " (";
        // Progress text is prefix, count and suffix, so after 3 of 10 items it reads the importing
        // text followed by " (3/10)".
        final String progressMsgSuffix = "/" + chosenItems.size() + ")";

        new ProgressTask<List<VideoClip>>(context, progressMsgPreffix + "0" + progressMsgSuffix) {
            // Clips created by this run, kept so that a failure or a cancel can delete all of
            // them.
            private List<VideoClip> createdClips = new ArrayList<>();

            // Removes the clips created so far and reloads the project
            private void saveClips() {
                try {
                    clipStore.deleteClips(createdClips);
                    project.refresh();
                } catch (SQLException e) {
                    ErrorReporter.getInstance().report(e, ProjectEditor.class.getSimpleName());

                    Logger.error(e);
                }
            }

            @Override
            protected List<VideoClip> doInBackground(Void... params) {
                // The project state is saved before the import only when the project already has
                // clips.
                if (project.hasClips()) {
                    ProjectManager.getInstance().saveProjectState(project);
                }

                List<VideoClip> insertedClips = new ArrayList<>();

                try {

                    // Clip count before the import. Each order is targetPosition plus the clips
                    // added since, because buildClip reloads the project. With targetPosition 2
                    // and 5 clips at the start, the first item gets 2 and the second gets 3.
                    int clipsCount = project.getClipList().size();

                    MediaItem.MediaType mediaType;

                    int insertedClipsCount = 0;

                    for (MediaItem item : chosenItems) {
                        // Checked before each item, so a cancel stops after the item in progress;
                        // returning null leaves cleanup to onCancelled.
                        if (isCancelled()) {
                            Logger.debug("cancel task");

                            return null;
                        }

                        VideoClip clip;

                        int order = targetPosition + (project.getClipList().size() - clipsCount);

                        mediaType = item.getType();

                        // Videos are stored as type 1 from their own path. Any other type is first
                        // rendered to a still video of the project's photo duration and stored as
                        // type 0, with the image as its original file.
                        if (mediaType == MediaItem.MediaType.VIDEOS) {
                            clip = buildClip(item.getPath(), item.getPath(), 1, order);
                            insertedClips.add(clip);
                        } else {
                            String path = createStillVideo(item.getPath(), project.getPhotoDuration());
                            clip = buildClip(path, item.getPath(), 0, order);
                            insertedClips.add(clip);
                        }

                        createdClips.add(clip);

                        insertedClipsCount++;

                        String progress = progressMsgPreffix + insertedClipsCount + progressMsgSuffix;

                        updateProgress(progress, insertedClipsCount);
                    }
                } catch (Exception e) {
                    // The first failure stops the loop, stores the exception in the task's
                    // exception field for onPostExecute and deletes every clip made so far; the
                    // list built up to that point is still returned.
                    ErrorReporter.getInstance().report(e, ProjectEditor.class.getSimpleName());

                    exception = e;

                    Logger.error(e);

                    saveClips();
                }

                return insertedClips;
            }

            @Override
            protected void onCancelled() {
                // Clips made before the cancel are deleted and the project reloaded before the
                // listener is told.
                saveClips();

                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            protected void onPreExecute() {
                // Progress runs from 0 up to the number of chosen items.
                setMaxProgress(chosenItems.size());

                super.onPreExecute();

                // The dialog can be dismissed with back but not by touching outside it, and
                // dismissing it cancels the task.
                getDialog().setCancelable(true);

                getDialog().setCanceledOnTouchOutside(false);

                getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(true);
                    }
                });
            }

            @Override
            protected void onPostExecute(List<VideoClip> clips) {
                super.onPostExecute(clips);

                if (exception == null) {
                    // The flag passed to onClipsAdded turns true as soon as any chosen item is of
                    // video type.
                    boolean hasUnsupportedFile = false;

                    for (MediaItem item : chosenItems) {
                        if (item.getType() == MediaItem.MediaType.VIDEOS) {
                            hasUnsupportedFile = true;

                            break;
                        }
                    }

                    if (listener != null) {
                        listener.onClipsAdded(clips, hasUnsupportedFile);
                    }
                } else {
                    // On failure, an import error is recorded against the project and the error
                    // dialog is shown before the listener's onError runs.
                    DatabaseHelper.getInstance().projectInfoDao().
                            recordChange(project, "IMPORT " + ErrorType.ERROR);

                    DialogHelper.showError(context, exception);

                    if (listener != null) {
                        listener.onError(exception);
                    }
                }
            }

        }.execute();
    }

    private void importItems(final List<MediaItem> chosenItems, final int targetPosition) {
        importClips(chosenItems, targetPosition);
    }

    private void updateThumbnailPath(String path) throws SQLException {
        project.setThumbnailPath(path);
        project.update();
    }

    /**
     * Decodes the photo for the screen, crops it to a square when asked, and returns the path of
     * the still video made from it.
     */
    private String createPhotoVideo(String photoPath, int duration, boolean square)
            throws
            IOException,
            SurfaceIllegalStateException,
            IllegalStateException {

        Bitmap bitmap = BitmapUtils.decodeFileForScreen(photoPath, true);
        return createVideoFromBitmap(square ? BitmapUtils.cropToSquare(bitmap) : bitmap, duration);
    }

    /**
     * Same as createPhotoVideo without the square crop.
     */
    private String createStillVideo(String photoPath, int duration)
            throws
            IOException,
            SurfaceIllegalStateException,
            IllegalStateException {
        return createPhotoVideo(photoPath, duration, false);
    }

    /**
     * Builds a copy through the VideoProject copy constructor and saves it with update; on a
     * database error it reports, logs and returns null.
     */
    public static VideoProject copyProject(VideoProject project) {
        try {
            VideoProject newProject = new VideoProject(project);
            newProject.update();
            return newProject;
        } catch (SQLException e) {
            ErrorReporter.getInstance().report(e, ProjectEditor.class.getSimpleName());

            Logger.error(e);
        }

        return null;
    }

    /**
     * Sets both the active callback and the one that wrappers forward to; a later
     * importClipsWithCallback replaces listener but keeps callerListener.
     */
    public void setListener(ImportCallback listener) {
        this.listener = listener;
        this.callerListener = listener;
    }

    /**
     * Imports like importClips, but passes the result through a LayoutCalculator.ClipTask before
     * the caller's callback sees it.
     */
    public void importClipsWithCallback(final List<MediaItem> chosenItems, final int targetPosition) {
        // The listener set through setListener is captured, so calling this again does not wrap
        // an earlier wrapper.
        final ImportCallback previous = callerListener;

        // The wrapper stays in listener after this import, so later addClip errors and imports
        // also go through it.
        listener = new ImportCallback() {
            @Override
            public void onClipsAdded(final List<VideoClip> clips, final boolean unsupportedFile) {
                // The outcome of this ClipTask decides which of the added clips reach the caller.
                new LayoutCalculator.ClipTask(context, project) {
                    @Override
                    public void onClipsReady() {
                        // Clips are reloaded from the database only when there is a caller to hand
                        // them to.
                        if (previous != null) {
                            refreshClips(clips);

                            previous.onClipsAdded(clips, unsupportedFile);
                        }
                    }

                    @Override
                    public void onClipsRejected() {
                        // On rejection, each clip that shouldRemove marks is deleted, and
                        // toRemoveList collects the clips that are kept and passed on.
                        List<VideoClip> toRemoveList = new ArrayList<>();

                        if (clips != null) {
                            refreshClips(clips);

                            for (VideoClip clip : clips) {
                                if (shouldRemove(clip)) {
                                    clipStore.deleteClip(clip);
                                } else {
                                    toRemoveList.add(clip);
                                }
                            }

                            // After the deletions the project is reloaded, then its clips are
                            // renumbered, its totals recounted and its thumbnail updated.
                            refreshProject();

                            reorderProject();
                        }

                        if (previous != null) {
                            // If every clip was deleted, the caller gets onError instead of an
                            // empty list.
                            if (toRemoveList.size() > 0) {
                                previous.onClipsAdded(toRemoveList, unsupportedFile);
                            } else {
                                previous.onError(new Exception("Error while adding video files."));
                            }
                        }
                    }

                    @Override
                    protected void onCancelled(String result) {
                        // A cancelled ClipTask deletes every clip from this import.
                        clipStore.deleteClips(clips);

                        refreshProject();
                    }

                    // Reloads each clip; one that fails is reported and skipped, so the rest still
                    // load.
                    private void refreshClips(List<VideoClip> list) {
                        for (VideoClip clip : list) {
                            try {
                                clip.refresh();
                            } catch (SQLException e) {
                                ErrorReporter.getInstance().report(e, ProjectEditor.class.getSimpleName());

                                e.printStackTrace();
                            }
                        }
                    }

                    private void refreshProject() {
                        if (project != null) {
                            try {
                                project.refresh();
                            } catch (SQLException e) {
                                ErrorReporter.getInstance().report(e, ProjectEditor.class.getSimpleName());

                                e.printStackTrace();
                            }
                        }
                    }

                    // Renumbers the clips, recounts duration and frames, then updates the
                    // thumbnail. A database error is reported and the remaining steps are skipped.
                    private void reorderProject() {
                        if (project != null) {
                            try {
                                project.reorderClips();
                                project.recountVideoDurationAndFrames();
                                project.updateThumbnail();
                            } catch (SQLException e) {
                                ErrorReporter.getInstance().report(e, ProjectEditor.class.getSimpleName());

                                e.printStackTrace();
                            }
                        }
                    }
                }.execute();
            }

            // Cancel and error pass straight through to the caller's listener.
            @Override
            public void onCancel() {
                if (previous != null) {
                    previous.onCancel();
                }
            }

            @Override
            public void onError(Exception e) {
                if (previous != null) {
                    previous.onError(e);
                }
            }
        };

        // The wrapper is installed before the import starts, so the task's callbacks reach it.
        importItems(chosenItems, targetPosition);
    }

    /**
     * Stores the video at originPath as a type 1 clip. A too-short video is reported and rethrown;
     * any other failure is reported and logged, and null is returned.
     */
    public VideoClip addVideo(String originPath, int order) throws VideoShortDurationException {
        VideoClip newClip = null;

        try {
            newClip = buildClip(originPath, originPath, 1, order);
        } catch (VideoShortDurationException e) {
            ErrorReporter.getInstance().report(e, ProjectEditor.class.getSimpleName());

            throw e;
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, ProjectEditor.class.getSimpleName());

            Logger.error(e);
        }

        return newClip;
    }

    /**
     * Turns a photo into a clip; on any failure it reports, calls the listener's onError and
     * returns null.
     */
    public VideoClip addClip(String path, int order, boolean square) {
        VideoClip clip;
        try {
            clip = createClip(path, order, square);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, ProjectEditor.class.getSimpleName());

            clip = null;

            if (listener != null) {
                listener.onError(e);
            }
        }

        return clip;
    }

    /**
     * Re-renders a photo clip at a new duration from the frame at time 0 of its current video
     * file; the photo file only has to be non-null. Any type other than 0 throws, while rendering
     * or saving failures are reported and logged.
     */
    public void changePhotoClipDuration(VideoClip clip, int duration) {
        if (clip.getType() != 0) {
            throw new RuntimeException("changePhotoClipDuration: clip type is not PHOTO!");
        }

        if (clip.getPhotoFile() != null) {
            try {
                updateClipSource(
                        clip,
                        createVideoFromBitmap(MediaFileUtils.getFrameAtTime(clip.getFile(), 0L), duration),
                        duration
                );
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e, ProjectEditor.class.getSimpleName());

                Logger.error(e);
            }
        }
    }

    /**
     * Creates and saves a clip for the file at path, whose source is originPath; type 1 is a video
     * and 0 a rendered photo. A null or missing path throws ProjectException.
     */
    private VideoClip buildClip(String path, String originPath, int type, int order)
            throws VideoSupportException,
            VideoShortDurationException,
            VideoMaxDurationException,
            ProjectException,
            SQLException,
            AudioFormatDamagedException {

        if (path != null && new File(path).exists()) {
            // The codec is worked out from both the working path and the original path.
            String codec = CodecUtils.getCodec(path, originPath);

            Logger.debug("codec: " + codec);

            // For non-GIF videos, the original file's audio track, if it has one, is selected and
            // its format read. Any exception there, such as a missing format key, becomes
            // AudioFormatDamagedException, and the extractor is released in every case.
            if (type == 1 && !codec.equals("image/gif")) {
                MediaExtractor extractor = null;

                try {
                    extractor = new MediaExtractor();

                    extractor.setDataSource(originPath);

                    int track = MediaFileUtils.findAudioTrack(extractor);

                    Logger.info("track: " + track);

                    if (track > -1) {
                        extractor.selectTrack(track);

                        MediaFormat mediaFormat = extractor.getTrackFormat(track);

                        Logger.info("duration: " + mediaFormat.getLong(MediaFormat.KEY_DURATION));

                        Logger.info("audioMime: " + mediaFormat.getString(MediaFormat.KEY_MIME));

                        Logger.info("sampleRate: " + mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));

                        Logger.info("chanel: " + mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                    }
                } catch (Exception e) {
                    throw new AudioFormatDamagedException("Do not support this format: " + e);
                } finally {
                    if (extractor != null) {
                        extractor.release();
                    }
                }
            }

            // The GIF branch is reached only if the first test did not throw. The GIF is then
            // rendered into a video, its codec re-read from the result, and the clip stored as
            // type 1.
            if (type == 1 && !CodecUtils.isSupportedCodec(codec)) {
                throw new VideoSupportException("Do not support this format: " + codec);
            } else if (codec.equals("image/gif")) {
                try {
                    path = createGifVideo(originPath);

                    codec = CodecUtils.getCodec(path, originPath);

                } catch (IOException e) {
                    ErrorReporter.getInstance().report(e, ProjectEditor.class.getSimpleName());

                    e.printStackTrace();

                    throw new VideoSupportException("Do not support this format: " + e);
                } catch (SurfaceIllegalStateException e) {
                    ErrorReporter.getInstance().report(e, ProjectEditor.class.getSimpleName());

                    e.printStackTrace();

                    throw new VideoSupportException("Do not support this format: " + e);
                }

                type = 1;
            }

            // Index 0 is the width and 1 the height.
            int[] sizes = MediaFileUtils.getVideoSize(path);

            int duration = (int) MediaFileUtils.getDuration(path);

            // Clips shorter than 50 are refused before anything is saved.
            if (duration < 50) {
                throw new VideoShortDurationException();
            }

            Logger.debug("Filepicker path: " + path + " New order: " + order);

            VideoClip clip = new VideoClip();
            clip.setProject(project);
            clip.setFile(path);
            clip.setOriginalFile(originPath);
            clip.setCodec(codec);
            clip.setOrder(order);
            clip.setVideoWidth(sizes[0]);
            clip.setVideoHeight(sizes[1]);
            clip.setDuration(duration);
            clip.setType(type);

            // Photo clips are marked as service files, and their duration becomes the project's
            // photo duration.
            if (type == 0) {
                clip.setServiceFile(true);

                project.setPhotoDuration(duration);
            }

            setProjectOrientation(project, sizes[0], sizes[1]);

            // The total is checked after the orientation may already be saved but before the clip
            // row exists. A project at 3,590,000 plus a clip of 20,000 gives 3,610,000 and is
            // refused.
            if (duration + project.getDuration() > 3600000) {
                throw new VideoMaxDurationException();
            }

            clip.setDao(databaseHelper.videoClipDao());
            // ensureThumbnail runs before project.refresh and treats an empty clip list as meaning
            // this is the first clip.
            clip.create();

            ensureThumbnail(clip);

            project.refresh();

            // After the reload, frames are made for the new clip, later clips are shifted after
            // it, totals recounted and the clip reloaded to pick up those changes.
            VideoClipManager.generateVideoFrames(clip);
            VideoClipManager.updateClipsOrderAfterClip(project.getClipList(), clip);
            project.recountVideoDurationAndFrames();
            clip.refresh();

            return clip;
        } else {
            throw new ProjectException(VideoshopApp.getInstance()
                    .getString(R.string.msg_one_of_video_not_found));
        }
    }

    /**
     * For the first clip, sets the project thumbnail and, once per app context, signals the first
     * clip added. Otherwise it sets the thumbnail only when the project has none.
     */
    private void ensureThumbnail(VideoClip clip) throws SQLException, IllegalStateException {
        if (project.getClipList().size() <= 0) {
            updateThumbnailPath(clip.generateThumbnail());

            AppContext appContext = VideoshopApp.from(context).getAppContext();

            if (!appContext.isFirstClipAdded()) {
                SessionManager.getInstance().onFirstClipAdded();

                appContext.setFirstClipAdded(true);
            }
        } else if (project.getThumbnailPath() == null) {
            updateThumbnailPath(clip.generateThumbnail());
        }
    }

    /**
     * Points a clip at a new file. The limits use the caller's duration: below 50, or a project
     * total over 3,600,000, throws. The stored duration is then replaced by the one read from the
     * file. Other failures are reported, the clip is reloaded to drop its unsaved changes, and
     * null is returned.
     */
    private VideoClip updateClipSource(VideoClip clip, String newPath, int newDuration)
            throws VideoShortDurationException,
            VideoMaxDurationException {

        if (newDuration < 50) {
            throw new VideoShortDurationException();
        }

        if (project.getDuration() + newDuration > 3600000) {
            throw new VideoMaxDurationException();
        }

        clip.setFile(newPath);
        clip.setDuration(newDuration);

        try {
            clip.setDuration((int) MediaFileUtils.getDuration(newPath));

            clip.update();

            VideoClipManager.generateVideoFrames(clip);

            project.recountVideoDurationAndFrames();

            return clip;
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, ProjectEditor.class.getSimpleName());

            Logger.error(e);

            try {
                clip.refresh();
            } catch (SQLException refreshError) {
                Logger.error(refreshError);
            }
        }

        return null;
    }

    /**
     * Deletes the clip by id and shifts the later positions down, then updates the thumbnail,
     * saves and reloads the project; database errors propagate.
     */
    public static void removeClip(VideoProject project, VideoClip clip) throws SQLException {
        project.deleteClipByIdAndDecrementClipsPos(clip.getId());

        project.updateThumbnail();

        project.update();

        project.refresh();
    }

    /**
     * Only a project with no clips takes its orientation from w and h: wider is landscape, taller
     * is portrait and equal is square, so 1920x1080 is landscape. A save error is reported and
     * logged.
     */
    private static void setProjectOrientation(VideoProject project, int w, int h) {
        if (project.getClipList().size() == 0) {
            if (w > h) {
                project.setOrientation(VideoLayout.Orientation.LANDSCAPE);
            } else if (w < h) {
                project.setOrientation(VideoLayout.Orientation.PORTRAIT);
            } else if (w == h) {
                project.setOrientation(VideoLayout.Orientation.SQUARE);
            }

            try {
                project.update();
            } catch (SQLException e) {
                ErrorReporter.getInstance().report(e, ProjectEditor.class.getSimpleName());

                Logger.error(e);
            }
        }
    }


    /**
     * Renders the bitmap as a still video of the duration into a new file of the project: at the
     * size of the chosen quality for the project's orientation, on its background colour. Returns
     * the builder, which holds the file's path and size.
     */
    public static PhotoVideoBuilder buildPhotoVideo(VideoProject project, Bitmap bitmap, int duration)
            throws
            IOException,
            SurfaceIllegalStateException,
            IllegalStateException {
        VideoLayout videoLayout = VideoLayout.getInstance();
        Quality quality = videoLayout.getQuality();
        Point size = LayoutCalculator.calculateSize(
                quality.getWidth(),
                quality.getHeight(),
                project.getOrientation(),
                videoLayout.getAspectRatio());

        PhotoVideoBuilder builder = new PhotoVideoBuilder(new BitmapSource(bitmap));

        builder.setBackgroundColor(project.getBackgroundColorArray());
        builder.setDuration(duration);
        builder.setWidth(size.x);
        builder.setHeight(size.y);
        builder.setOrientation(project.getOrientation());
        builder.setOutputPath(FileUtils.getVideoFilePath(project.getId(), ""));
        builder.build();
        return builder;
    }

    /**
     * The bitmap sets the orientation of an empty project first, so the output size follows the
     * picture; it is then rendered and the time taken is logged.
     */
    private String createVideoFromBitmap(Bitmap bitmap, int duration)
            throws
            IOException,
            SurfaceIllegalStateException,
            IllegalStateException {
        long start = System.currentTimeMillis();

        setProjectOrientation(project, bitmap.getWidth(), bitmap.getHeight());

        PhotoVideoBuilder builder = buildPhotoVideo(project, bitmap, duration);

        long end = System.currentTimeMillis();

        Logger.debug("creating photo video "
                + builder.getOutputPath() + "; duration "
                + builder.getDuration() + "; orientation "
                + builder.getOrientation() + "; resolution "
                + builder.getWidth() + "x"
                + builder.getHeight() + "; took time "
                + (end - start)
        );

        return builder.getOutputPath();
    }

    /**
     * Renders an animated image into a video at the layout size; unlike photos, no duration is
     * set. The image's own size sets the orientation of an empty project before the size is
     * computed.
     */
    private String createGifVideo(String path)
            throws
            IOException,
            SurfaceIllegalStateException,
            IllegalStateException {
        ImageFileSource imageFileSource = new ImageFileSource(path);
        PhotoVideoBuilder builder = new PhotoVideoBuilder(imageFileSource);

        setProjectOrientation(project, imageFileSource.getWidth(), imageFileSource.getHeight());

        VideoLayout videoLayout = VideoLayout.getInstance();

        Quality quality = videoLayout.getQuality();

        Point size = LayoutCalculator.calculateSize(
                quality.getWidth(),
                quality.getHeight(),
                project.getOrientation(),
                videoLayout.getAspectRatio());

        builder.setBackgroundColor(project.getBackgroundColorArray());
        builder.setWidth(size.x);
        builder.setHeight(size.y);
        builder.setOrientation(project.getOrientation());
        builder.setOutputPath(FileUtils.getVideoFilePath(project.getId(), ""));
        builder.build();

        return builder.getOutputPath();
    }

}
