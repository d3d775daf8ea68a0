package com.pribelio.app.entity;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.text.TextUtils;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BitmapUtils;
import unnamed.CameraUtils;
import unnamed.ErrorReporter;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.MediaFileUtils;
import unnamed.MediaScanner;
import unnamed.VideoLayout;
import unnamed.VideoSettings;

/**
 * Represents SQLite Database table with data about selected clip in project.
 */
@DatabaseTable(tableName = "video_clips")
public class VideoClip extends BaseDaoEnabled<VideoClip, Integer> {
    /**
     * Markers kept in the codec column of photo clips to record that the photo came from the
     * in-app camera; isFromCamera and isFromSquareCamera read them back.
     */
    private static final String PHOTO_FROM_CAMERA_NORMAL = "camera_normal";
    private static final String PHOTO_FROM_CAMERA_SQUARE = "camera_square";
    /**
     * Type values are stored in the "type" column, so renumbering changes the meaning of saved
     * rows; isTransition and isTransitionClip compare against the literals 2 and 4 and must stay
     * in step.
     */
    public static final int TYPE_PHOTO_CLIP = 0;
    public static final int TYPE_TRANSITION = 2;
    public static final int TYPE_TRANSITION_CLIP = 4;
    public static final int TYPE_VIDEO_CLIP = 1;
    public static final int TYPE_VIDEO_EXPANSION = 3;
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;
    /**
     * Legacy JSON data about video clip. Read for the photo source ("src") and the flip state.
     */
    @DatabaseField(columnName = "data", dataType = DataType.STRING)
    private String mJsonData;
    @DatabaseField(columnName = "zoom_factor", dataType = DataType.FLOAT)
    private float mZoomFactor = 1f;
    @DatabaseField(columnName = "scale_factor_x", dataType = DataType.FLOAT)
    private float mScaleFactorX = 1f;
    @DatabaseField(columnName = "scale_factor_y", dataType = DataType.FLOAT)
    private float mScaleFactorY = 1f;
    /**
     * Volume in percent: getVolumeScale turns the default 75 into 0.75, and 0 counts as muted.
     */
    @DatabaseField(columnName = "volume", dataType = DataType.INTEGER)
    private int mVolume = 75;
    @DatabaseField(columnName = "codec", dataType = DataType.STRING)
    private String mCodec;
    @DatabaseField(columnName = "duration", dataType = DataType.INTEGER)
    private int mDuration;
    @DatabaseField(columnName = "file", dataType = DataType.STRING)
    private String mFile;
    /**
     * Keep pointer on video when clip is separated into frames
     */
    @DatabaseField(columnName = "before_frames", dataType = DataType.INTEGER)
    private int mFramesBefore;
    /**
     * Position of video in setted parent. By default == 0.
     */
    @DatabaseField(columnName = "offset_x", dataType = DataType.FLOAT)
    private float mOffsetX;
    @DatabaseField(columnName = "offset_y", dataType = DataType.FLOAT)
    private float mOffsetY;
    @DatabaseField(columnName = "order", dataType = DataType.INTEGER)
    private int mOrder;
    @DatabaseField(columnName = "project_id", foreign = true, foreignAutoRefresh = true)
    private VideoProject mProject;
    @DatabaseField(columnName = "rotate_angle", dataType = DataType.INTEGER)
    private int mRotateAngle;
    /**
     * Lazy collection ordered by frame position; it stays null on clips not loaded through the DAO
     * until getVideoFrames creates a list.
     */
    @ForeignCollectionField(columnName = "clip_id", orderColumnName = "pos_second", eager = false)
    private Collection<VideoFrame> mVideoFrames;
    @DatabaseField(columnName = "before_seconds", dataType = DataType.INTEGER)
    private int mSecondsBefore;
    /**
     * If true, the file is deleted from storage together with the clip when no other clip uses it.
     */
    @DatabaseField(columnName = "service_file", dataType = DataType.BOOLEAN)
    private boolean mServiceFile;
    /**
     * @see #TYPE_PHOTO_CLIP
     */
    @DatabaseField(columnName = "type", dataType = DataType.INTEGER)
    private int mType;
    @DatabaseField(columnName = "video_width", dataType = DataType.INTEGER)
    private int mVideoWidth;
    @DatabaseField(columnName = "video_height", dataType = DataType.INTEGER)
    private int mVideoHeight;
    /**
     * For photos only
     */
    @DatabaseField(columnName = "flipped", dataType = DataType.BOOLEAN)
    private boolean isFlipped;

    @DatabaseField(columnName = "original_file", dataType = DataType.STRING)
    private String originalFile;


    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public VideoClip() {
        super();
    }

    /**
     * @param existingClip item from Database which will be copied
     * @param newProject   project where newClip will be saved
     * @param forExport    if true keeps ids of the clip and of its copied VideoFrames
     */
    public VideoClip(final VideoClip existingClip, final VideoProject newProject, final boolean forExport) {
        super();
        // Sharing the source's DAO lets the copy create, update and delete itself without further
        // setup.
        this.setDao(existingClip.getDao());

        // Without export the id stays 0, so the copy gets a fresh generated id when it is created.
        if (forExport) {
            this.mId = existingClip.getId();
        }
        this.mCodec = existingClip.getCodec();
        this.mDuration = existingClip.getDuration();
        this.mFile = existingClip.getFile();
        this.mFramesBefore = existingClip.getFramesBefore();
        this.mOffsetX = existingClip.getOffsetX();
        this.mOffsetY = existingClip.getOffsetY();
        // The copy is placed one position after its source.
        this.mOrder = existingClip.getOrder() + 1;
        // A null project keeps the copy in the source's project.
        this.mProject = newProject != null ? newProject : existingClip.getProject();
        this.mRotateAngle = existingClip.getRotateAngle();
        this.mScaleFactorX = existingClip.getScaleFactorX();
        this.mScaleFactorY = existingClip.getScaleFactorY();
        this.mSecondsBefore = existingClip.getSecondsBefore();
        this.mServiceFile = existingClip.isServiceFile();
        this.mType = existingClip.getType();
        this.mVideoWidth = existingClip.getVideoWidth();
        this.mVideoHeight = existingClip.getVideoHeight();
        this.mVolume = existingClip.getVolume();
        this.mZoomFactor = existingClip.getZoomFactor();
        this.isFlipped = existingClip.isFlipped();
        // The legacy JSON is not carried over; the photo path and flip state come through their
        // getters, which read it. getPhotoFile may also write the source row while migrating old
        // data.
        this.originalFile = existingClip.getPhotoFile();

        // copying VideoFrames
        for (VideoFrame item : existingClip.getVideoFrames()) {
            VideoFrame videoFrame = new VideoFrame(item);
            videoFrame.setVideoClip(this);
            if (forExport) {
                videoFrame.setId(item.getId());
            }
            this.getVideoFrames().add(videoFrame);
        }
    }

    /**
     * @param videoClip source item; the copy keeps its project and VideoFrames, but not its Id
     */
    public VideoClip(final VideoClip videoClip) {
        this(videoClip, null);
    }

    /**
     * Makes a copy of videoClip, but without Id
     *
     * @param videoClip source item
     * @param project   new project to which the clip will be attached
     */
    public VideoClip(final VideoClip videoClip, final VideoProject project) {
        this(videoClip, project, false);
    }

    /**
     * Creates thumbnail and save it in storage.
     *
     * @return path to file where thumbnail was saved. if 'null' then clip not a video or not exist,
     * or no bitmap could be read.
     * @throws IllegalStateException is thrown when can't parse video
     */
    private String createClipThumbnail(final boolean generateForOverlay) throws IllegalStateException {
        if (!isVideoFileExist()) {
            Logger.debug("The clip does not exist.");
            return null;
        }
        Bitmap clipFrame;
        String fileToSave = VideoFrameManager.generateThumbnailPath(this);

        // With generateForOverlay set, the frame is always grabbed from mFile, even for photo
        // clips; both public generators pass true.
        if (getType() == TYPE_VIDEO_CLIP || generateForOverlay) {
            clipFrame = MediaFileUtils.getFrameAtTime(mFile, 0L);
        } else if (getType() == TYPE_PHOTO_CLIP) {
            String photoFile = getPhotoFile();
            if (!FileUtils.fileExists(photoFile)) {
                return null;
            }
            clipFrame = BitmapUtils.decodeFileForScreen(photoFile, true);
        } else {
            return null;
        }
        if (clipFrame == null) {
            return null;
        }
        // Halves the frame once when it is larger than the low camcorder profile in either
        // orientation. With a 640x480 profile, a 1920x1080 frame becomes 960x540; nothing smaller
        // is ever scaled.
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CameraUtils.getLowProfile());
        // if bitmap with size bigger then camera than we should reduce to half size
        if (clipFrame.getWidth() > camcorderProfile.videoFrameWidth && clipFrame.getHeight
                () > camcorderProfile.videoFrameHeight
                || clipFrame.getHeight() > camcorderProfile.videoFrameWidth && clipFrame
                .getWidth() > camcorderProfile.videoFrameHeight) {
            Logger.error("creating thumbnail of half size for quicker loading bitmap");
            Bitmap copy = Bitmap.createScaledBitmap(
                    clipFrame, clipFrame.getWidth() / 2
                    , clipFrame.getHeight() / 2, false);
            clipFrame.recycle();
            clipFrame = copy;
        }
        if (clipFrame != null) {
            try {
                // Needs a project, since the directory is made per project id; any failure here is
                // reported and swallowed.
                FileUtils.createThumbnailDir(getProject().getId());
                // save clip
                FileOutputStream out = new FileOutputStream(fileToSave);
                clipFrame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                Logger.info("Project thumbnail created for %s", fileToSave);
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e, VideoClip.class.getSimpleName());
                Logger.trace(e);
            }
            // The bitmap is recycled after writing and must not be used afterwards.
            clipFrame.recycle();
        }
        return fileToSave;
    }

    /**
     * Converts data stored in the old JSON format: moves "src" to {@link #originalFile}.
     *
     * @return the old JSON object if it has "src", otherwise null.
     */
    private JSONObject createDataFromOldFormat() {
        // Old rows keep "src" at the top level. Finding it clears mJsonData, moves the path to
        // originalFile and saves the row at once, so a read can write the database and needs a
        // DAO.
        try {
            JSONObject resultJson = new JSONObject(mJsonData);
            if (resultJson.has("src")) {
                mJsonData = null;
                originalFile = resultJson.optString("src");
                this.update();
                return resultJson;
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, VideoClip.class.getSimpleName());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the photo path from the JSON data.
     *
     * @return path to photo. if it's {@code null} then nothing to read or there is no photo file.
     */
    private String getPhotoFileFromJsonData() {
        // The current layout nests the photo path as data.src; when there is no "data" object, the
        // old top-level layout is tried. Text that is not JSON at all gives null.
        if (mJsonData != null) {
            JSONObject jsonData;
            try {
                JSONObject resultJson = new JSONObject(mJsonData);
                jsonData = resultJson.getJSONObject("data");
            } catch (JSONException e) {
                ErrorReporter.getInstance().report(e, VideoClip.class.getSimpleName());
                e.printStackTrace();
                jsonData = createDataFromOldFormat();
            }
            if (jsonData != null && jsonData.has("src")) {
                String photoFile = jsonData.optString("src");
                return photoFile;
            }
        }
        return null;
    }

    /**
     * Save frame to database and attaches it to this VideoClip.
     *
     * @param videoFrame frame
     * @throws SQLException uses #DatabaseHelper to access it to table
     */
    public void addVideoFrame(VideoFrame videoFrame) throws java.sql.SQLException {
        // The row is created before the collection check, so it is written even when the frame is
        // already listed; the check only keeps the list free of duplicates.
        videoFrame.create();
        Collection<VideoFrame> videoFrames = getVideoFrames();
        if (!videoFrames.contains(videoFrame)) {
            videoFrames.add(videoFrame);
        }
    }

    /**
     * Removes frame from this clip and deletes it from database.
     */
    public void removeVideoFrame(VideoFrame videoFrame) throws Exception {
        // Drops the frame from the collection and then deletes its row.
        mVideoFrames.remove(videoFrame);
        videoFrame.delete();
    }

    public long calculateFilesize() {
        // A null path gives 0, and so does a missing file.
        if (mFile == null) return 0;
        File file = new File(mFile);
        return file.length();
    }

    public long calculateFilesizeInMb() {
        long fileSizeByte = calculateFilesize();
        // Integer division truncates: 1,572,864 bytes gives 1, and anything under 1,048,576 bytes
        // gives 0.
        long fileSize = fileSizeByte / 1024 / 1024;
        return fileSize;
    }

    /**
     * Used in managing process of deleting videoclip item from project.
     *
     * @param needToDeleteFiles if true then will check actual using of video file in full project and
     *                          if there are no links to a file that would be removed, otherwise always does nothing
     * @return number of deleted from database rows
     * @throws SQLException uses #DatabaseHelper to access it to table
     */
    public int delete(boolean needToDeleteFiles) throws java.sql.SQLException {
        Logger.info("deleting file ");
        // Files are kept when any other clip in the same project points at the same path. The clip
        // itself is skipped by id, and clips without a file are ignored.
        if (mProject != null && needToDeleteFiles) {
            // find actual using app file
            for (VideoClip clip : mProject.getClipList()) {
                if (clip.getId() == this.mId) continue;
                if (clip.getFile() == null) {
                    continue;
                }
                if (clip.getFile().equals(mFile)) { // we found clip that use the same file
                    needToDeleteFiles = false;
                    break;
                }
            }
        }
        Logger.debug("delete frames %s", needToDeleteFiles);
        // Frames receive the same decision, so their files stay when the video is shared.
        for (VideoFrame videoFrame : getVideoFrames()) {
            videoFrame.delete(needToDeleteFiles);
        }

        // delete original file
        if (mServiceFile && needToDeleteFiles) {
            if (isVideoFileExist()) {
                Logger.debug("delete file from storage: %s", mFile);
                new File(mFile).delete();
            }
        }

        // Photos taken with the in-app camera are deleted together with the clip.
        if (isPhoto() && isFromCamera() && needToDeleteFiles && isPhotoFileExist()) {
            new File(getPhotoFile()).delete();
        }
        // Rescanning the path lets the media store notice the removed file.
        if (needToDeleteFiles && mFile != null) {
            MediaScanner.getInstance().scanFile(mFile);
        }
        // The row is deleted last, after frames and files.
        int rowsDeleted = super.delete();
        return rowsDeleted;
    }

    /**
     * Indicates that we deleting clip and we must run deleting over database and over disk.
     *
     * @throws SQLException uses #DatabaseHelper to access it to table
     */
    @Override
    public int delete() throws java.sql.SQLException {
        // Plain delete also removes unshared files.
        return delete(true);
    }

    /**
     * Toggles the flipped state.
     */
    public void flip() {
        setFlipped(!isFlipped());
    }

    /**
     * Generates image in smaller version and saves it in storage
     *
     * @return path to file
     * @throws IllegalStateException
     */
    public String generateThumbnail() throws IllegalStateException {
        return createClipThumbnail(true);
    }

    /**
     * Generates thumbnail from the video file and saves it in storage.
     *
     * @return path to file
     */
    public String generateThumbnailFromVideoFile() throws IllegalStateException {
        return createClipThumbnail(true);
    }


    /**
     * Method of generating images from video or photo clips.
     *
     * @return {@link Bitmap} scaled to height {@code minSideSize} if it is smaller than the min side,
     * or {@code null} if bitmap cannot be generated.
     */
    public Bitmap generateThumbnailFromVideoFile(final int minSideSize) throws IllegalStateException {
        // Unlike the saved thumbnail, the frame comes from mFile only for video clips; photo clips
        // decode the photo file. The returned bitmap belongs to the caller, and the original is
        // recycled whenever a scaled copy replaces it.
        if (!isVideoFileExist()) {
            Logger.error("The clip does not exist.");
            return null;
        }
        Bitmap clipFrame;
        if (getType() == TYPE_VIDEO_CLIP) {
            clipFrame = MediaFileUtils.getFrameAtTime(mFile, 0L);
        } else if (getType() == TYPE_PHOTO_CLIP) {
            String photoFile = getPhotoFile();
            if (!FileUtils.fileExists(photoFile)) {
                return null;
            }
            clipFrame = BitmapUtils.decodeFile(photoFile);
        } else {
            return null;
        }
        if (clipFrame == null) {
            return null;
        }
        float ratio = (float) clipFrame.getWidth() / clipFrame.getHeight();
        // Scaling happens only when both sides exceed minSideSize; otherwise the frame is returned
        // at its own size.
        if (minSideSize < Math.min(clipFrame.getWidth(), clipFrame.getHeight())) {
            Bitmap copy = Bitmap.createScaledBitmap(
                    clipFrame,
                    (int) (minSideSize * ratio),
                    minSideSize,
                    false
            );
            clipFrame.recycle();
            clipFrame = copy;
        }
        return clipFrame;
    }

    /**
     * Gets duration of every frame if already created.
     * Duration of frames should be equals.
     *
     * @return value in ms.
     */
    public int getFramesDuration() {
        // Evenly split duration with the remainder dropped: 5000 ms over 3 frames gives 1666.
        // Without frames the result is 0, and a null collection is not created here.
        if (mVideoFrames != null && mVideoFrames.size() > 0) {
            int framesCount = mVideoFrames.size();
            if (framesCount > 0) {
                return this.mDuration / framesCount;
            }
        }
        return 0;
    }

    /**
     * Returns VideoFrame object which is saved in db.
     *
     * @return first VideoFrame or null if there is no saved frames.
     */
    public VideoFrame getKeyFrame() {
        VideoFrame videoFrame;
        try {
            // This is the first frame in position order. With no frames, next() throws; that is
            // reported and turns into null.
            Iterator<VideoFrame> iterator = getVideoFrames().iterator();
            try {
                videoFrame = iterator.next();
            } finally {
                if (iterator instanceof CloseableIterator) {
                    ((CloseableIterator<?>) iterator).closeQuietly();
                }
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, VideoClip.class.getSimpleName());

            videoFrame = null;
        }
        return videoFrame;
    }

    public VideoLayout.Orientation getOrientation() {
        // при инициализации .. неизвестно еще какое это соотношение видоса, фоток
        int width = mVideoWidth;
        int height = mVideoHeight;
        // Photo clips measure the image file on every call instead of using the stored size.
        if (mType == VideoClip.TYPE_PHOTO_CLIP) {
            Point imageSize = BitmapUtils.getImageSize(getPhotoFile());
            width = imageSize.x;
            height = imageSize.y;
        }
        // Equal sides, including an unset 0x0 size, are square whatever the rotation. A 90 or 270
        // degree turn swaps the result: 1920x1080 rotated 90 becomes portrait.
        if (width == height) {
            return VideoLayout.Orientation.SQUARE;
        } else if (width > height) {
            if (mRotateAngle == 90 || mRotateAngle == 270) {
                return VideoLayout.Orientation.PORTRAIT;
            } else {
                return VideoLayout.Orientation.LANDSCAPE;
            }
        } else {
            if (mRotateAngle == 90 || mRotateAngle == 270) {
                return VideoLayout.Orientation.LANDSCAPE;
            } else {
                return VideoLayout.Orientation.PORTRAIT;
            }
        }
    }

    /**
     * @deprecated use {@link #originalFile} instead
     */
    @Deprecated
    public String getPhotoFile() {
        // An empty path is filled from the legacy JSON and cached in the field; only the old
        // top-level format also saves the row.
        if (TextUtils.isEmpty(originalFile)) {
            originalFile = getPhotoFileFromJsonData();
        }
        return originalFile;
    }

    /**
     * @return list of audio added to project on user which is started from some time when video file is started.
     */
    public List<AudioData> getSounds(long byGlobalStartTimeMs, boolean needToTakeMuted) {
        List<AudioData> audios = new ArrayList<>();
        // Needs a project. Only the sound's start time is tested, over the half-open window
        // [start, start + duration): with start 4000 and duration 3000, sounds starting from 4000
        // through 6999 match. Sounds with volume 0 are left out unless needToTakeMuted is set.
        for (AudioData audioData : mProject.getSoundList()) {
            if (byGlobalStartTimeMs <= audioData.getStartTime() &&
                    audioData.getStartTime() < byGlobalStartTimeMs + mDuration) {
                if (needToTakeMuted || !needToTakeMuted &&
                        audioData.getVolume() > 0) {
                    audios.add(audioData);
                }
            }
        }

        return audios;
    }

    /**
     * Adds theme seconds to the seconds before, if theme settings are available.
     *
     * @return time before
     */
    public int getThemeAwareSecondsBefore() {
        if (VideoSettings.getCurrent() != null) {
            return mSecondsBefore + VideoSettings.getCurrent().getIntroDuration();
        }
        return mSecondsBefore;
    }

    /**
     * Get VideoFrames associated with current clip.
     */
    public Collection<VideoFrame> getVideoFrames() {
        // A list created here is plain memory, so frames added to it are not saved by the
        // collection itself.
        if (mVideoFrames == null) {
            mVideoFrames = new ArrayList<>();
        }
        return mVideoFrames;
    }

    /**
     * Moves the flag from old JSON data, if present.
     *
     * @return flipped state
     */
    public boolean isFlipped() {
        // While legacy JSON is present, an "isFlipped" key overrides the field and is removed from
        // the text in memory only. A later call finds no key; the exception is reported and the
        // field is left as it is. A key still present wins over a value set through setFlipped.
        if (mJsonData != null) {
            try {
                JSONObject jsonObject = new JSONObject(mJsonData);
                isFlipped = jsonObject.getBoolean("isFlipped");
                jsonObject.remove("isFlipped");
                mJsonData = jsonObject.toString();
            } catch (JSONException e) {
                ErrorReporter.getInstance().report(e, VideoClip.class.getSimpleName());
                e.printStackTrace();
            }
        }
        return isFlipped;
    }

    /**
     * @return true if this photo was taken by internal camera. Used to filter other images.
     */
    public boolean isFromCamera() {
        // The codec column doubles as the camera marker for photos.
        return mCodec != null &&
                (mCodec.equals(PHOTO_FROM_CAMERA_NORMAL)
                        || mCodec.equals(PHOTO_FROM_CAMERA_SQUARE));
    }

    public boolean isFromSquareCamera() {
        return mCodec != null && mCodec.equals(PHOTO_FROM_CAMERA_SQUARE);
    }

    /**
     * @return true if volume is 0.
     */
    public boolean isAudioMuted() {
        return mVolume == 0;
    }

    /**
     * Gets volume divided by 100.
     *
     * @return float value for audio filter param.
     */
    public float getVolumeScale() {
        return mVolume / 100f;
    }


    /**
     * Method checks if clip in current position is like a key in current project
     */
    public boolean isKeyClip() {
        return this.mOrder == 0;
    }

    /**
     * Method checks is original photo is exist.
     *
     * @return false if there is no original file exist.
     * @see VideoClip#getPhotoFile()
     */
    public boolean isOriginalFileExist() {
        // Checks only the stored field, without the JSON fallback of getPhotoFile.
        return FileUtils.fileExists(originalFile);

    }

    public boolean isPhoto() {
        return mType == TYPE_PHOTO_CLIP;
    }

    /**
     *
     * @return true for transitions or if the photo file exists
     */
    @Deprecated
    public boolean isPhotoFileExist() {
        // Transitions report true without checking any file.
        return isTransition() || FileUtils.fileExists(getPhotoFile());
    }

    /**
     * @see #mServiceFile
     */
    public boolean isServiceFile() {
        return mServiceFile;
    }

    /**
     * @return true if item is transition
     */
    public boolean isTransition() {
        return mType == 2;
    }

    public boolean isTransitionClip() {
        return mType == 4;
    }

    /**
     * Method checks is file exists on disk.
     */
    public boolean isVideoFileExist() {
        return FileUtils.fileExists(mFile);
    }

    /**
     * Off or on flipping for picture. Should be used only for photos.
     *
     * @param isFlipped state isFlipped
     */
    public void setFlipped(boolean isFlipped) {
        this.isFlipped = isFlipped;
    }

    /**
     * Reset order to current + 1.
     */
    public void incrementPos() {
        mOrder++;
    }

    /**
     * Reset order to ({@code order} - 1); but if value is less then 0 than order = 0
     */
    public void decrementPos() {
        // The order never goes below 0.
        mOrder--;
        if (mOrder < 0) {
            mOrder = 0;
        }
    }

    /**
     * Decreases rotate angle by 90 degrees, keeping it from 0 to 360.
     */
    public void rotate() {
        // Steps backwards through 0, 270, 180, 90. Only one wrap is applied, so angles set outside
        // 0..359 through setRotateAngle are not brought back into range (450 becomes 360).
        mRotateAngle -= 90;
        if (mRotateAngle < 0) {
            mRotateAngle += 360;
        }
    }

    public void setFromCameraFlag(boolean flag, boolean square) {
        if (flag) {
            mCodec = square ? PHOTO_FROM_CAMERA_SQUARE : PHOTO_FROM_CAMERA_NORMAL;
        } else {
            // An empty codec, like null, makes isFromCamera false.
            mCodec = "";
        }
    }

    /**
     * Set offset relative to parent.
     *
     * @param leftOffset x position
     * @param topOffset  y position
     */
    public void setOffset(float leftOffset, float topOffset) {
        this.mOffsetX = leftOffset;
        this.mOffsetY = topOffset;
    }

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal separator in the float fields.
        return String.format(Locale.US,
                "Video Clip: codec=%s,id=%d,resolution %sx%s,file=%s,order=%d,rotate=%d,scaleX=%s," +
                        "scaleY=%s,vol=%d,zoom=%s,offset=%sx%s",
                mCodec,
                mId,
                mVideoWidth,
                mVideoHeight,
                mFile,
                mOrder,
                mRotateAngle,
                mScaleFactorX,
                mScaleFactorY,
                mVolume,
                mZoomFactor,
                mOffsetX,
                mOffsetY
        );
    }

    public void updateVideoSize() {
        // The array holds width then height. Null leaves the old size, and only the fields change;
        // the row is written by a later update().
        int[] videoSize = MediaFileUtils.getVideoSize(this.mFile);
        if (videoSize != null) {
            setVideoWidth(videoSize[0]);
            setVideoHeight(videoSize[1]);
        }
    }

    /**
     * @return Codec used in file
     */
    public String getCodec() {
        return mCodec;
    }

    /**
     * @return Duration of the clip
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * @return Link to the file (could be video or photo)
     */
    public String getFile() {
        return mFile;
    }

    /**
     * @return number of frames before
     */
    public int getFramesBefore() {
        return mFramesBefore;
    }

    /**
     * @return Database ID
     */
    public int getId() {
        return mId;
    }

    /**
     * @return X offset from owner to clip
     */
    public float getOffsetX() {
        return mOffsetX;
    }

    /**
     * @return Y offset from owner to clip
     */
    public float getOffsetY() {
        return mOffsetY;
    }

    /**
     * @return Order inside parent
     */
    public int getOrder() {
        return mOrder;
    }

    /**
     * Remember that value is null for old clips
     *
     * @return object name to path to original photo
     */
    public String getOriginalFile() {
        return originalFile;
    }

    /**
     * @return Object to full project
     */
    public VideoProject getProject() {
        return mProject;
    }

    /**
     * @return Rotation relative to original in deg
     */
    public int getRotateAngle() {
        return mRotateAngle;
    }

    /**
     * @return scaling factor for width
     */
    public float getScaleFactorX() {
        return mScaleFactorX;
    }

    /**
     * @return scaling factor for height
     */
    public float getScaleFactorY() {
        return mScaleFactorY;
    }

    /**
     * @return time at which the clip should start
     */
    public int getSecondsBefore() {
        return mSecondsBefore;
    }

    /**
     * @return Returns enum from  TYPE_PHOTO_CLIP TYPE_VIDEO_CLIP TYPE_TRANSITION
     */
    public int getType() {
        return mType;
    }

    /**
     * @return returns height of original video file. to calculate ratio!
     */
    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    /**
     * @return Returns audio volume of the clip if any
     */
    public int getVolume() {
        return mVolume;
    }

    /**
     * @return the final scale we will apply to the frame
     */
    public float getZoomFactor() {
        return mZoomFactor;
    }

    /**
     * @param codec {@link #mCodec}
     */
    public void setCodec(String codec) {
        this.mCodec = codec;
    }

    /**
     * {@link #mDuration}
     */
    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    /**
     * {@link #mFile}
     */
    public void setFile(String file) {
        this.mFile = file;
    }

    public void setFramesBefore(int framesBefore) {
        this.mFramesBefore = framesBefore;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public void setOffsetX(float offsetX) {
        this.mOffsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.mOffsetY = offsetY;
    }

    /**
     * {@link #mOrder}
     */
    public void setOrder(int order) {
        this.mOrder = order;
    }

    /**
     * {@link #originalFile}
     */
    public void setOriginalFile(String photoFile) {
        this.originalFile = photoFile;
    }

    public void setProject(VideoProject project) {
        this.mProject = project;
    }

    /**
     * {@link #mRotateAngle}
     */
    public void setRotateAngle(int rotateAngle) {
        this.mRotateAngle = rotateAngle;
    }

    public void setScaleFactorX(float scaleFactorX) {
        this.mScaleFactorX = scaleFactorX;
    }

    public void setScaleFactorY(float scaleFactorY) {
        this.mScaleFactorY = scaleFactorY;
    }

    public void setSecondsBefore(int secondsBefore) {
        this.mSecondsBefore = secondsBefore;
    }

    public void setServiceFile(boolean mServiceFile) {
        this.mServiceFile = mServiceFile;
    }

    /**
     * {@link #mType}
     */
    public void setType(int type) {
        this.mType = type;
    }

    public void setVideoFrames(Collection<VideoFrame> videoFrames) {
        this.mVideoFrames = videoFrames;
    }

    public void setVideoHeight(int videoHeight) {
        this.mVideoHeight = videoHeight;
    }

    public void setVideoWidth(int videoWidth) {
        this.mVideoWidth = videoWidth;
    }

    public void setVolume(int volume) {
        this.mVolume = volume;
    }

    public void setZoomFactor(float zoomFactor) {
        this.mZoomFactor = zoomFactor;
    }
}
