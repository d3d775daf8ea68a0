/*
 * Drives exporting and sharing of the active video project from a share screen, talking to the
 * screen only through the nested ShareView interface. attach must run first, because it sets up
 * the view, the share settings, the app settings and the pro unlocker that every later call reads;
 * initProject then supplies the project, filter, theme and speed. Each shareBy method records a
 * numeric share method, runs its permission, disk and network checks, and calls saveAndExport.
 * That call either starts one VideoExporter or builds a TaskQueue of chunked exporters that run
 * one after another. Finished exports go through ExportCallback to dispatchShareResult. GIF export
 * instead streams extracted frames into a GifEncoder, with an optional boomerang pass on a
 * background AsyncTask.
 */
package com.pribelio.app.ui.save;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.AppContext;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.activity.GifExportSettingsActivity;
import com.pribelio.app.ui.dialog.DialogHelper;
import com.pribelio.app.ui.dialog.SnapchatDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AudioConfig;
import unnamed.MediaFileUtils;
import unnamed.WatermarkPrefs;
import unnamed.Logger;
import unnamed.SessionManager;
import unnamed.VideoExporter;
import unnamed.SharePermissions;
import unnamed.ResourceStorage;
import unnamed.ProUnlocker;
import unnamed.ShareSettings;
import unnamed.ProUnlockerImpl;
import unnamed.FilterType;
import unnamed.DensityUtil;
import unnamed.GifEncoder;
import unnamed.ProFeature;
import unnamed.VideoLayout;
import unnamed.VideoSettings;
import unnamed.ErrorReporter;
import unnamed.GifFrameExtractor;
import unnamed.Navigator;

/**
 * Holds the state of one share screen; release cancels whatever export or queue is still running.
 */
public class ShareController {
    /**
     * Value of shareMethod before any share button has been pressed.
     */
    private static final int SHARE_METHOD_UNKNOWN = -1;
    /**
     * Set by initProject from the project's estimate and compared with free storage in
     * checkDiskSpace; it stays 0 until initProject succeeds.
     */
    private long estimatedSizeMb;
    private VideoProject project;
    /**
     * Share target codes used throughout: 0 Instagram, 1 Facebook, 2 camera roll, 3 YouTube, 4
     * email, 5 Vimeo, 6 Snapchat, 7 musical.ly, 8 Messenger, 9 GIF.
     */
    private int shareMethod = SHARE_METHOD_UNKNOWN;
    private FilterType filter;
    private VideoSettings theme;
    private float speed;
    /**
     * Either a plain VideoExporter or a GifFrameExtractor; it is cleared when an export completes,
     * fails or is cancelled.
     */
    private VideoExporter exportTask = null;
    private GifEncoder gifExporter;
    /**
     * Non-null only while a chunked export is in progress; progress callbacks check it so late
     * callbacks after release do nothing.
     */
    private TaskQueue taskQueue;
    private ShareSettings shareParams;
    private ShareView view;
    private AppContext appSettings;
    private ProUnlocker proUnlocker;
    /**
     * Set when the user picks the purchase path in the GIF pro dialog; the screen reads it with
     * isProRequested and resets it with clearProRequest.
     */
    private boolean proRequested = false;
    private boolean gifOnly = false;

    /**
     * Only non-pro sessions ask the view to refresh its share parameters.
     */
    private void checkAccountState() {
        boolean isPro = VideoLayout.getInstance().isPro();
        if (!isPro) {
            view.refreshShareParams();
        }
    }

    /**
     * The watermark option is enabled while the watermark has not been removed, and its title
     * switches depending on whether pro is unlocked.
     */
    private void updateWatermarkOption() {
        boolean watermarkForced = !WatermarkPrefs.isRemoved(view.getContext());
        view.setWatermarkEnabled(watermarkForced);

        if (watermarkForced) {
            int titleId = appSettings.isProUnlocked()
                    ? R.string.share_remove_watermark_option
                    : R.string.settings_remove_watermark_for;
            view.setTotalFrames(titleId);
        }
    }

    private boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Runs after each finished export so the watermark preference and its option return to their
     * defaults for the next share.
     */
    private void resetWatermark() {
        WatermarkPrefs.reset(view.getContext());
        updateWatermarkOption();
    }

    private void applyShareParams() {
        view.setExportWidth(shareParams.getVideoWidth());
        view.setExportHeight(shareParams.getExportHeight());
        view.setExportFrameRate(shareParams.getExportFrameRate());
    }

    /**
     * Copies the view's size and quality into shareParams, logs the export settings on the
     * project, then picks a single export or a chunked one. A chunk length of 0 or less means one
     * export; GIF (method 9) gets an AudioConfig with audio disabled. Single exports use quality
     * 2, no saved copy and trims of -1, which startExport ignores because it only applies trims
     * above 0.
     */
    private void saveAndExport() {
        loadShareParams();
        int chunkMinutes = shareParams.getChunkLength();
        Point exportResolution = shareParams.getExportSize();
        int frameRate = shareParams.getFrameRate();
        VideoLayout session = ResourceStorage.getInstance().getSession();
        session.setResolution(shareParams.getVideoWidth());
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(view.getContext());
        // Records a change string such as " SAVE[1280|30|0|2]" for a 1280-wide, 30 fps, unchunked
        // camera-roll export.
        dbHelper.projectInfoDao().recordChange(project, String.format(Locale.US, " SAVE[%d|%d|%d|%d]",
                exportResolution.x, frameRate, chunkMinutes, shareMethod));
        if (chunkMinutes <= 0) {
            AudioConfig audioConfig = null;
            if (shareMethod == 9) {
                audioConfig = new AudioConfig();
                audioConfig.setEnabled(false);
                exportResolution = shareParams.getExportSize();
            }
            startExport(project, shareMethod, exportResolution.x, exportResolution.y, frameRate,
                    2, false, filter, theme, audioConfig, -1, -1);
        } else {
            // The chunk length is multiplied by 1000 and passed as milliseconds, with the project
            // duration as the total.
            int chunkMs = chunkMinutes * 1000;
            int totalFrames = project.getDuration();
            startChunkedExport(chunkMs, totalFrames, exportResolution.x, exportResolution.y, frameRate, shareMethod);
        }
    }

    public boolean isProRequested() {
        return proRequested;
    }

    /**
     * Email and camera roll only need the disk check; checkDiskSpace returns false when there is
     * enough room.
     */
    public void shareByEmail() {
        shareMethod = 4;
        if (!checkDiskSpace(view.getContext())) {
            SessionManager.getInstance().trackShare("Email", project.getDuration());
            saveAndExport();
        }
    }

    /**
     * Messenger is gated only by permissions, with no disk or network check.
     */
    public void shareByFacebookMessenger() {
        shareMethod = 8;
        if (denyIfMissingPermission(view.getContext(), shareMethod)) {
            return;
        }
        SessionManager.getInstance().trackShare("Facebook Messenger", project.getDuration());
        saveAndExport();
    }

    /**
     * Facebook needs permissions and a connection but skips the disk check.
     */
    public void shareByFacebook() {
        shareMethod = 1;
        if (denyIfMissingPermission(view.getContext(), shareMethod)) {
            return;
        }
        if (!DensityUtil.isOnline(view.getContext())) {
            DialogHelper.showMessage(view.getContext(), R.string.share_error_offline, null);
            return;
        }
        SessionManager.getInstance().trackShare("Facebook", project.getDuration());
        saveAndExport();
    }

    public void saveToCameraRoll() {
        shareMethod = 2;
        if (!checkDiskSpace(view.getContext())) {
            SessionManager.getInstance().trackShare("Camera Roll", project.getDuration());
            saveAndExport();
        }
    }

    /**
     * Instagram runs every gate in turn: permissions, disk space, then connectivity; the first
     * that fails shows its own message and stops the share.
     */
    public void shareByInstagram() {
        shareMethod = 0;
        if (denyIfMissingPermission(view.getContext(), shareMethod)) {
            return;
        }
        if (checkDiskSpace(view.getContext())) {
            return;
        }
        if (!DensityUtil.isOnline(view.getContext())) {
            DialogHelper.showMessage(view.getContext(), R.string.share_error_offline, null);
            return;
        }
        SessionManager.getInstance().trackShare("Instagram", project.getDuration());
        saveAndExport();
    }

    public void shareByMusically() {
        shareMethod = 7;
        if (denyIfMissingPermission(view.getContext(), shareMethod)) {
            return;
        }
        SessionManager.getInstance().trackShare("musical.ly", project.getDuration());
        saveAndExport();
    }

    public void refreshWatermark() {
        updateWatermarkOption();
    }

    /**
     * Snapchat starts no export here; it only records the method and shows the Snapchat dialog.
     */
    public void shareBySnapchat() {
        shareMethod = 6;
        SessionManager.getInstance().trackShare("Snapchat", project.getDuration());
        SnapchatDialog.show(view.getContext());
    }

    /**
     * Vimeo checks disk space and connectivity but not permissions.
     */
    public void shareByVimeo() {
        shareMethod = 5;
        if (checkDiskSpace(view.getContext())) {
            return;
        }
        if (!DensityUtil.isOnline(view.getContext())) {
            DialogHelper.showMessage(view.getContext(), R.string.share_error_offline, null);
            return;
        }
        SessionManager.getInstance().trackShare("Vimeo", project.getDuration());
        saveAndExport();
    }

    /**
     * Same gates as Instagram, but the offline message uses a separate title and message.
     */
    public void shareByYouTube() {
        shareMethod = 3;
        if (denyIfMissingPermission(view.getContext(), shareMethod)) {
            return;
        }
        if (checkDiskSpace(view.getContext())) {
            return;
        }
        if (!DensityUtil.isOnline(view.getContext())) {
            DialogHelper.showMessage(view.getContext(), R.string.share_error_offline_title,
                    R.string.share_error_offline_message, null);
            return;
        }
        SessionManager.getInstance().trackShare("YouTube", project.getDuration());
        saveAndExport();
    }

    /**
     * Must run before reading export size from shareParams, since the view holds the user's
     * current choices.
     */
    void loadShareParams() {
        shareParams.setVideoWidth(view.getVideoWidth());
        shareParams.setVideoHeight(view.getVideoHeight());
        shareParams.setQuality(view.getQuality());
    }

    public void clearProRequest() {
        proRequested = false;
    }

    /**
     * After this, checkProUnlock does nothing for non-pro users because the unlocker is null.
     */
    public void releaseProUnlocker() {
        if (proUnlocker != null) {
            proUnlocker.release();
            proUnlocker = null;
        }
    }

    public VideoProject getProject() {
        return project;
    }

    /** The running export (video, or GIF frame extraction); null when none runs. */
    public VideoExporter getExportTask() {
        return exportTask;
    }

    /**
     * Non-pro users get the upgrade screen instead of an export, and the prompt is recorded in app
     * settings.
     */
    public void shareAsGif() {
        shareMethod = 9;
        if (checkDiskSpace(view.getContext())) {
            return;
        }
        if (!appSettings.isProUnlocked()) {
            view.showProUpgrade();
            appSettings.onGifPromptShown();
            return;
        }
        SessionManager.getInstance().trackShare("GIF", project.getDuration());
        saveAndExport();
    }

    public boolean isGifOnly() {
        return gifOnly;
    }

    /**
     * Devices below Lollipop only get an unavailable message. Otherwise a pro-feature dialog
     * offers three paths: upgrade opens the pro screen, proceed runs shareAsGif, and the
     * alternative flags proRequested and opens the purchase flow.
     */
    public void checkProAndExportGif(boolean fromGifScreen) {
        if (isLegacyDevice()) {
            DialogHelper.showMessage(view.getContext(),
                    view.getContext().getString(R.string.share_gif_unavailable_title),
                    view.getContext().getString(R.string.share_gif_unavailable_message), null);
            return;
        }
        DensityUtil.showProFeatureDialog(view.getContext(), appSettings, ProFeature.TOOLBAR_REVERSE,
                new DialogHelper.ActionListener() {
            @Override
            public void onUpgrade() {
                SessionManager.getInstance().logEvent(view.getContext(), "pro_from_gif");
                Navigator.openPro(view.getContext());
            }

            @Override
            public void onProceed() {
                shareAsGif();
            }

            @Override
            public void onAlternative() {
                proRequested = true;
                view.openProPurchase();
            }
        }, fromGifScreen);
    }

    public void setGifOnly(boolean gifOnly) {
        this.gifOnly = gifOnly;
    }

    /**
     * Builds a GifEncoder and a GifFrameExtractor that feeds it bitmaps. The extractor's finished
     * video goes to GifFinalizeTask for boomerang GIFs, or straight to onGifExported otherwise.
     */
    public void startGifExport(final GifExportSettingsActivity.ExportSettings exportSettings) {
        // The view's height value picks the encoder quality: 0 gives GOOD, 1 gives MEDIUM, and
        // anything else keeps LOW.
        int videoHeight = view.getVideoHeight();
        GifEncoder.Quality quality = GifEncoder.Quality.LOW;
        if (videoHeight == 0) {
            quality = GifEncoder.Quality.GOOD;
        }
        if (videoHeight == 1) {
            quality = GifEncoder.Quality.MEDIUM;
        }
        gifExporter = new GifEncoder(exportSettings, quality, project.getId());
        gifExporter.start();
        Point size = shareParams.getExportSize();
        // The frame rate comes from the frame step in milliseconds, e.g. a step of 100 gives
        // round(1000 / 100) = 10 fps, and a step of 66 gives 15.
        int frameRate = Math.round(1000.0f / exportSettings.frameStep);
        VideoProject item = project;
        int width = size.x;
        int height = size.y;
        exportTask = new GifFrameExtractor(view.getContext(), new GifFrameExtractor.Listener() {
            @Override
            public void onVideoReady(String videoPath) {
                if (exportSettings.boomerang && gifExporter != null) {
                    new GifFinalizeTask().execute(videoPath);
                } else {
                    onGifExported(videoPath);
                }
            }

            @Override
            public void onFrameIndex(int sourceFrameIndex) {
                // Lets the encoder know which source frame the next bitmap comes from.
                if (gifExporter != null) {
                    gifExporter.setSourceFrame(sourceFrameIndex);
                }
            }

            @Override
            public void onProgress(int progress) {
                int videoProgress = progress;
                // boomerang GIFs spend the second half of the progress on the reversed frames
                if (exportSettings.boomerang) {
                    videoProgress /= 2;
                }
                view.updateProgress(videoProgress);
            }

            @Override
            public void onFrame(Bitmap bitmap) {
                gifExporter.addFrame(bitmap);
            }

            // Cancelling drops both the extractor and the encoder so no partial GIF is finished.
            @Override
            public void onCancelled() {
                view.resetExportUi();
                exportTask = null;
                if (gifExporter != null) {
                    gifExporter.cancel();
                    gifExporter = null;
                }
            }
        }).extract(item, width, height, frameRate, filter, speed, theme, exportSettings.startTrim, exportSettings.endTrim);
        // The extractor reports progress through updateProgress, so the generic progress dialog is
        // closed once extraction has been started.
        view.hideProgressDialog();
    }

    /**
     * Must be called before any other method; it creates the settings, the app context and the
     * unlocker from the view's context, then pushes saved export settings to the view.
     */
    public void attach(ShareView shareView) {
        view = shareView;
        shareParams = new ShareSettings(view.getContext());
        VideoshopApp app = VideoshopApp.from(view.getContext());
        appSettings = app.getAppContext();
        proUnlocker = new ProUnlockerImpl(view.getContext());
        proUnlocker.setListener(null);
        applyShareParams();
        checkAccountState();
    }

    /**
     * Cancels a single export, empties the chunk queue so no further part starts, cancels the
     * running part, and drops the queue so its progress callbacks stop updating the view.
     */
    public void release() {
        if (exportTask != null) {
            exportTask.cancel();
            exportTask = null;
        }
        if (taskQueue != null) {
            if (taskQueue.pending != null) {
                taskQueue.pending.clear();
            }
            if (taskQueue.current != null) {
                taskQueue.current.cancel();
            }
            taskQueue = null;
        }
    }

    /**
     * Camera roll and email have their own view flows. Other methods request their required
     * permissions one by one and stop at the first request that returns true. If none does, the
     * rationale is shown; a null or empty permission list does nothing.
     */
    public void requestPermissions(int shareMethod1) {
        if (shareMethod1 == 2) {
            view.requestStoragePermission();
            return;
        }
        if (shareMethod1 == 4) {
            view.showEmailPrompt();
            return;
        }
        String[] permissions = SharePermissions.getRequiredPermissions(shareMethod1);
        if (permissions == null || permissions.length == 0) {
            return;
        }
        for (String p : permissions) {
            if (SharePermissions.requestPermission(view.getContext(), p, null, null)) {
                return;
            }
        }
        view.showPermissionRationale(shareMethod1);
    }

    /**
     * For share method 0 the existing project is kept rather than reloaded. With no project, the
     * error is logged and shown, and the size estimate is left unchanged.
     */
    public void initProject(int shareMethod1, VideoSettings videoSettings, FilterType filterType, float speedValue) {
        theme = videoSettings;
        filter = filterType;
        speed = speedValue;
        if (shareMethod1 != 0) {
            project = VideoProjectScope.getInstance().getActiveProject(view.getContext());
        }
        if (project == null) {
            Logger.error(new RuntimeException("VideoProjectScope.getActiveProject() is empty!"));
            view.showNoProjectError();
            return;
        }
        estimatedSizeMb = project.calculateFilesizeInMb();
    }

    /**
     * Pro users go straight to the save location. Others start an unlock whose callback refreshes
     * the watermark option and tells the view whether it succeeded.
     */
    void checkProUnlock(Activity activity) {
        if (appSettings.isProUnlocked()) {
            view.showSaveLocation();
        } else if (proUnlocker != null) {
            proUnlocker.unlock(activity, success -> {
                updateWatermarkOption();
                view.setProUnlocked(success);
            });
        }
    }

    /**
     * The path is the intermediate video the frames came from, so it is deleted. The encoder is
     * then finished, and its GIF output is passed to the media scanner before the UI is reset.
     */
    private void onGifExported(String gifPath) {
        File gifFile = new File(gifPath);
        if (gifFile.exists()) {
            gifFile.delete();
        }
        if (gifExporter != null) {
            gifExporter.finish();
            MediaFileUtils.scanFile(view.getContext(), gifExporter.getOutputPath());
            gifExporter = null;
        }
        view.resetExportUi();
        exportTask = null;
        if (view != null) {
            view.onExportFinished();
        }
    }

    /**
     * Returns true when the share must stop because a required permission is missing, after
     * showing the rationale for that method.
     */
    private boolean denyIfMissingPermission(Context ctx, int shareMethod1) {
        String[] permissions = SharePermissions.getRequiredPermissions(shareMethod1);
        if (!SharePermissions.hasPermissions(ctx, permissions)) {
            view.showPermissionRationale(shareMethod1);
            return true;
        }
        return false;
    }

    /**
     * Returns true when free space is below the project's estimate. In that case a confirm dialog
     * is shown, and its positive button runs saveAndExport directly, without the share method's
     * other checks or tracking.
     */
    private boolean checkDiskSpace(Context ctx) {
        long availableMegabytes = DensityUtil.getFreeSpaceMb();
        if (availableMegabytes < estimatedSizeMb) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        saveAndExport();
                    }
                }
            };
            DialogHelper.showConfirmDialog(ctx, R.string.low_disk_space, R.string.msg_project_no_space, dialogClickListener);
            return true;
        }
        return false;
    }

    /**
     * Configures a VideoExporter with the current filter, speed, theme and size. Audio and trims
     * are applied only when given; trims must be above 0. GIF exports swap the progress dialog for
     * the GIF export dialog, while other exports hide it and rely on updateProgress. exportTask is
     * assigned only after start.
     */
    private void startExport(VideoProject project, int shareMethod1, int width, int height, int frameRate,
                             int quality, boolean saveCopy, FilterType filter, VideoSettings theme,
                             AudioConfig audioConfig, int startTrim, int endTrim) {
        if (view != null) {
            view.showProgressDialog();
        }
        Logger.debug(describeExport(shareMethod1, project, filter, theme));
        VideoExporter exportTask1 = new VideoExporter(view.getContext(), project, shareMethod1,
                ResourceStorage.getInstance().getSession(),
                project.getOrientation());
        exportTask1.setFilter(filter);
        exportTask1.setSpeed(speed);
        exportTask1.setTheme(theme);
        ExportCallback callback = new ExportCallback();
        exportTask1.setListener(callback);
        exportTask1.setQuality(quality);
        exportTask1.setSaveCopy(saveCopy);
        exportTask1.setFrameRate(frameRate);
        exportTask1.setWidth(width);
        exportTask1.setHeight(height);
        exportTask1.setProgressListener(new VideoExporter.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                view.updateProgress(progress);
            }
        });
        if (audioConfig != null) {
            exportTask1.setAudioConfig(audioConfig);
        }
        if (startTrim > 0) {
            exportTask1.setStartTime(startTrim);
        }
        if (endTrim > 0) {
            exportTask1.setEndTime(endTrim);
        }
        if (shareMethod1 == 9) {
            view.showGifExportDialog();
        } else {
            view.hideProgressDialog();
        }
        exportTask1.start();
        exportTask = exportTask1;
    }

    /**
     * Builds one exporter per time slice, each numbered by part, then starts the first through
     * advanceTaskQueue. Each completed part starts the next one.
     */
    private void startChunkedExport(int chunkMs, int totalMs, int width, int height, int frameRate, int shareMethod1) {
        view.showProgressDialog();
        taskQueue = new TaskQueue();
        taskQueue.pending = new ArrayList<VideoExporter>();
        int part = 1;
        int position = 0;

        // Split into parts of chunkMs; a remainder shorter than 500 ms is added to the last part.
        while (position < totalMs && (totalMs - position) >= 500) {
            final VideoExporter task = new VideoExporter(view.getContext(), project, shareMethod1,
                    ResourceStorage.getInstance().getSession(),
                    project.getOrientation());
            task.setFilter(filter);
            task.setSpeed(speed);
            task.setTheme(theme);
            task.setListener(new VideoExporter.Listener() {
                @Override
                public void onExportComplete(int statusCode, String outputPath) {
                    // Each finished part is scanned into the media store as soon as it completes,
                    // before the next part starts.
                    MediaFileUtils.scanFile(view.getContext(), outputPath);
                    advanceTaskQueue(statusCode);
                }

                @Override
                public void onExportFailed() {
                    if (view != null) {
                        view.clearExportState();
                    }
                }

                @Override
                public void onEncoderInfo(int progress, boolean isHighProfile) {
                }

                @Override
                public void onExportStarted() {
                }
            });
            task.setQuality(2);
            task.setSaveCopy(false);
            task.setPart(part);
            task.setStartTime(position);
            position += chunkMs;
            // A leftover shorter than 500 ms is folded into this part, so no tiny final part is
            // created; this also clamps an end past totalMs back to totalMs.
            if ((totalMs - position) < 500) {
                position = totalMs;
            }
            task.setWidth(width);
            task.setHeight(height);
            task.setFrameRate(frameRate);
            task.setEndTime(position);
            task.setProgressListener(new VideoExporter.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    if (taskQueue == null) {
                        return;
                    }
                    // Overall progress for part 2 of 4 at 50%: (2 - 1) * 100 / 4 = 25, plus 50 / 4
                    // = 12, giving 37.
                    int basePercent = (task.getPart() - 1) * 100 / taskQueue.totalCount;
                    view.updateProgress(basePercent + progress / taskQueue.totalCount);
                }
            });
            taskQueue.pending.add(task);
            part++;
        }
        view.hideProgressDialog();
        // totalCount is set only after all parts are built, so progress math sees the final count.
        taskQueue.totalCount = taskQueue.pending.size();
        // The share method is passed as the starting status. If no part was built, for example
        // when the total is under 500 ms, the queue is already empty and this goes straight to the
        // finish branch.
        advanceTaskQueue(shareMethod1);
    }

    /**
     * With parts left, starts the first pending one and removes it from the list. When none are
     * left, it resets the watermark and the export UI. A status of 2 then leads to
     * requestPermissions for the current share method; any other status is shown as an export
     * error.
     */
    private void advanceTaskQueue(int lastStatus) {
        if (taskQueue == null) {
            return;
        }
        if (taskQueue.pending.size() == 0) {
            resetWatermark();
            view.clearExportState();
            view.resetExportUi();
            if (lastStatus == 2) {
                requestPermissions(shareMethod);
            } else {
                view.showExportError(lastStatus);
            }
        } else {
            taskQueue.current = taskQueue.pending.get(0);
            taskQueue.current.start();
            taskQueue.pending.remove(0);
        }
    }

    /**
     * The status from the exporter picks the follow-up. Code 2 scans the file into the media
     * store; codes 0, 5, 6, 7 and 8 hand the file to the matching app share in the view. Code 9
     * then shows the GIF result, and every other code shows the generic share result.
     */
    private void dispatchShareResult(int finalShareMethod, String videoPath, String hashtag) {
        if (finalShareMethod == 2) {
            MediaFileUtils.scanFile(view.getContext(), videoPath);
        } else if (finalShareMethod == 6) {
            view.shareToSnapchat(project, videoPath);
        } else if (finalShareMethod == 5) {
            view.shareToVimeo(project, videoPath);
        } else if (finalShareMethod == 0) {
            view.shareToInstagram(project, videoPath);
        } else if (finalShareMethod == 7) {
            view.shareToMusically(project, videoPath);
        } else if (finalShareMethod == 8) {
            view.shareToMessenger(project, videoPath);
        }
        if (finalShareMethod == 9) {
            view.showGifResult(videoPath, shareParams.getExportSize());
        } else {
            view.showShareResult(finalShareMethod, videoPath, hashtag);
        }
    }

    /**
     * Builds a one-line debug description; any failure while reading project or session details is
     * reported and yields an empty string, so logging never stops the export.
     */
    private String describeExport(int shareMethod1, VideoProject project, FilterType filter, VideoSettings theme) {
        try {
            VideoLayout session = ResourceStorage.getInstance().getSession();
            String res = " shareMethod=" + shareMethod1 + " clipCount=" + project.getClipList().size() +
                    " hasTransitions=" + project.hasTransitions() + " filterType=" + filter +
                    " videoTheme=" + theme + " resolution=" + session.getResolution();
            return res;
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, ShareController.class.getSimpleName());
            return "";
        }
    }

    /**
     * Everything the controller needs from the screen: dialogs, progress, per-app share hand-offs
     * and the user's chosen export values.
     */
    public interface ShareView {
        void openProPurchase();

        void showProUpgrade();

        void refreshShareParams();

        void onExportFinished();

        void setTotalFrames(int frames);

        void showGifResult(String outputPath, Point exportSize);

        void showExportError(int statusCode);

        void showEmailPrompt();

        void shareToMessenger(VideoProject project, String outputPath);

        void shareToMusically(VideoProject project, String outputPath);

        void shareToInstagram(VideoProject project, String outputPath);

        void shareToSnapchat(VideoProject project, String outputPath);

        void shareToVimeo(VideoProject project, String outputPath);

        void clearExportState();

        void resetExportUi();

        void showGifExportDialog();

        void hideProgressDialog();

        void requestStoragePermission();

        void showPermissionRationale(int shareMethod);

        void showSaveLocation();

        void showShareResult(int shareMethod, String outputPath, String hashtag);

        void showNoProjectError();

        void setProUnlocked(boolean unlocked);

        void showProgressDialog();

        void updateProgress(int progress);

        void setWatermarkEnabled(boolean enabled);

        Context getContext();

        int getVideoWidth();

        void setExportWidth(int width);

        int getVideoHeight();

        void setExportHeight(int height);

        void setExportFrameRate(int frameRate);

        int getQuality();
    }

    /**
     * Listener for single exports started by startExport; chunked parts use their own listener.
     */
    private class ExportCallback implements VideoExporter.Listener {
        @Override
        public void onExportFailed() {
            exportTask = null;
            if (view != null) {
                view.clearExportState();
            }
            view.resetExportUi();
        }

        @Override
        public void onExportStarted() {
        }

        @Override
        public void onExportComplete(int statusCode, String outputPath) {
            // Clearing the task before dispatching means a new export can be started from the
            // result screen.
            exportTask = null;
            if (view != null) {
                view.clearExportState();
            }
            view.resetExportUi();
            resetWatermark();
            // The hashtag string is included only when the project asks for it to be added
            // automatically.
            String hashtag = project != null && project.isAutoAddHashtag()
                    ? view.getContext().getString(R.string.videoshop_hashtag)
                    : null;
            dispatchShareResult(statusCode, outputPath, hashtag);
        }

        @Override
        public void onEncoderInfo(int progress, boolean isHighProfile) {
        }
    }

    /**
     * current is the running part; pending holds the parts still to run, in start order;
     * totalCount is the original number of parts.
     */
    private class TaskQueue {
        public int totalCount;
        public VideoExporter current;
        public List<VideoExporter> pending;
    }

    /**
     * Writes the reversed half of a boomerang GIF on a background thread, then finishes on the UI
     * thread through onGifExported.
     */
    private class GifFinalizeTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            gifExporter.writeBoomerang(new GifEncoder.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // The encoder's 0–100 progress is mapped to 50–100, following the extraction
                    // half that onProgress reported as 0–50.
                    publishProgress(progress / 2 + 50);
                }
            });
            return params[0];
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            view.updateProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String outputPath) {
            onGifExported(outputPath);
        }
    }
}
