/*
 * Persists one video editing project through ORMLite: scalar settings live in the video_projects
 * row, while clips, audio tracks and subtitles are foreign collections that point back to it.
 * Methods that change clips also change their order values and then call
 * recountVideoDurationAndFrames, which walks the clips in order and stores each clip's running
 * time and frame offsets plus the project totals. Most of these methods refresh() before reading
 * the clip list and update() after changing it, so the object and its row stay in step. The
 * background color comes from a "color" key in the stored JSON text if there is one, and from its
 * own column otherwise; it is cached as a float array. Change tracking hashes toString() and
 * compares the result with the hash saved at the last export.
 */
package com.pribelio.app.entity;

import android.graphics.Color;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MediaFileUtils;
import unnamed.Logger;
import unnamed.PathProvider;
import unnamed.DensityUtil;
import unnamed.ThumbnailCache;
import unnamed.VideoLayout;
import unnamed.TimeFormatter;
import unnamed.ErrorReporter;
import unnamed.FileUtils;

/**
 * Extends BaseDaoEnabled, so create(), update(), refresh() and delete() act on this instance
 * through its DAO. ORMLite sets the DAO on loaded rows, and the copy constructor sets it with
 * setDao; it must be set before any of those calls.
 */
@DatabaseTable(tableName = "video_projects")
public class VideoProject extends BaseDaoEnabled<VideoProject, Integer> {
    /**
     * setTitle in this class does not check this limit.
     */
    public static final int TITLE_MAX_LENGTH = 26;

    /**
     * ORMLite fills this on create(); until then it stays 0, which is what isCreated tests.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int mId;
    @DatabaseField(columnName = "title", dataType = DataType.STRING)
    private String mTitle;
    @DatabaseField(columnName = "author", dataType = DataType.STRING)
    private String mAuthor;
    @DatabaseField(columnName = "place", dataType = DataType.STRING)
    private String mPlace;
    /**
     * Creation date; a non-persistent copy keeps the original's date, and a new copy gets the
     * current time.
     */
    @DatabaseField(columnName = "date")
    private Date mDate;
    /**
     * Stored as text made by TimeFormatter.formatDate; getOutputVideoDate parses it back and falls
     * back to mDate.
     */
    @DatabaseField(columnName = "output_date", dataType = DataType.STRING)
    private String outputDate;
    /**
     * Set by updateThumbnail from the clip whose order is 0; deleteThumbnail removes the file and
     * the cache entry.
     */
    @DatabaseField(columnName = "thumbnail_path", dataType = DataType.STRING)
    private String mThumbnailPath;
    /**
     * Stored as the ordinal of VideoLayout.Orientation, so reordering that enum would change what
     * stored rows mean; getOrientation indexes values() with it.
     */
    @DatabaseField(columnName = "orientation", dataType = DataType.INTEGER)
    private int mOrientation = VideoLayout.Orientation.LANDSCAPE.ordinal();
    /**
     * Sum of clip durations, in the same unit as VideoClip.getDuration; the recount and shift
     * methods rewrite it, and decreaseDuration keeps it at 0 or more.
     */
    @DatabaseField(columnName = "duration", dataType = DataType.INTEGER)
    private int mDuration;
    /**
     * Sum of the sizes of every clip's video frame collection; detectClipIndexByPercentage divides
     * by it.
     */
    @DatabaseField(columnName = "video_frames_count", dataType = DataType.INTEGER)
    private int mVideoFramesCount;
    @DatabaseField(columnName = "photo_duration", dataType = DataType.INTEGER)
    private int mPhotoDuration = 2000;
    /**
     * Holds JSON text even though the column is named project_folder; only its "color" key is read
     * here, and while that key exists it overrides backgroundColor.
     */
    @DatabaseField(columnName = "project_folder", dataType = DataType.STRING)
    private String mProjectJsonData;
    @DatabaseField(columnName = "file", dataType = DataType.STRING)
    private String mFile;
    /**
     * Hash saved by generateMD5ForExport; isChanged compares it with a fresh hash.
     */
    @DatabaseField(columnName = "exported_md5", dataType = DataType.STRING)
    private String mExportedMD5;
    @DatabaseField(columnName = "auto_add_hashtag", dataType = DataType.BOOLEAN)
    private boolean mAutoAddHashtag;
    /**
     * Loaded eagerly and ordered by the order column, so iteration order matches clip positions,
     * which every index-based method here relies on.
     */
    @ForeignCollectionField(orderColumnName = "order", eager = true)
    private Collection<VideoClip> mClipList;
    /**
     * Audio and subtitles load lazily, so iterating them queries the database; both are ordered by
     * start_time.
     */
    @ForeignCollectionField(columnName = "video_project_id", orderColumnName = "start_time", eager = false)
    private Collection<AudioData> mAudioData;
    @ForeignCollectionField(columnName = "video_project_id", orderColumnName = "start_time", eager = false)
    private Collection<SubtitleData> mSubtitleData;
    /**
     * Column fallback used when the JSON text is absent, has no "color" key or fails to parse.
     */
    @DatabaseField(columnName = "bg_color", dataType = DataType.INTEGER)
    private int backgroundColor;
    /**
     * Not annotated, so never persisted; it caches the RGBA floats built from the active color.
     */
    private float[] backgroundColorArray;

    /**
     * ORMLite needs a no-argument constructor to build instances from rows.
     */
    public VideoProject() {
    }

    /**
     * Scales each 0–255 channel to 0–1 and always sets alpha to 1, whatever the input alpha. For
     * example, 0xFF8000 gives {1.0, about 0.502, 0.0, 1}.
     */
    private float[] convertColorToFloatArray(int backgroundColor) {
        return new float[]{
                Color.red(backgroundColor) / 255f,
                Color.green(backgroundColor) / 255f,
                Color.blue(backgroundColor) / 255f, 1
        };
    }

    /**
     * Clears the path after deleting, so a second call does nothing.
     */
    private void deleteThumbnail() {
        if (mThumbnailPath != null) {
            FileUtils.deleteFile(mThumbnailPath);
            ThumbnailCache.getInstance().remove(mThumbnailPath);
            mThumbnailPath = null;
        }
    }

    /**
     * Recomputes the frame total in memory only; it neither writes the clips nor updates this row.
     */
    private void recountVideoFrames() {
        mVideoFramesCount = 0;
        for (VideoClip clip : getClipList()) {
            mVideoFramesCount += clip.getVideoFrames().size();
        }
    }

    /**
     * Adds to mAudioData directly with no null check. On an ORMLite foreign collection, add() also
     * inserts the row; on the plain ArrayList built by the copy constructor, it only adds in
     * memory.
     */
    public void addAudioData(AudioData audioData) throws Exception {
        audioData.setProject(this);
        this.mAudioData.add(audioData);
    }

    /**
     * Goes through getClipList, so a null list is replaced with an ArrayList before the add.
     */
    public void addClip(VideoClip clip) throws Exception {
        clip.setProject(this);
        getClipList().add(clip);
    }

    /**
     * Inserts the subtitle row explicitly with create(), then records it in memory, creating the
     * list first if it is null.
     */
    public void addSubtitleData(SubtitleData subtitle) throws Exception {
        subtitle.setProject(this);
        subtitle.create();

        if (mSubtitleData == null) {
            mSubtitleData = new ArrayList<>();
        }

        mSubtitleData.add(subtitle);
    }

    public long calculateFilesize() {
        long size = 0;
        for (VideoClip clip : getClipList()) {
            size += clip.calculateFilesize();
        }
        return size;
    }

    /**
     * True only if no separate sound tracks have been added and MediaFileUtils reports that the
     * clips' audio can be cloned.
     */
    public boolean canCloneAudiotrack(List<VideoClip> clipList, boolean originalIncluded) throws IOException {
        return getSoundList().size() == 0 && MediaFileUtils.canCloneAudioTrack(clipList, originalIncluded);
    }

    /**
     * Returns false when another non-transition clip (a different id) uses the same file, so that
     * deleting currentClip's file would leave that clip without it.
     */
    public boolean canDeleteFile(VideoClip currentClip) {
        for (VideoClip clip : getClipList()) {
            if (!clip.isTransition() && clip.getId() != currentClip.getId() &&
                    clip.getFile().equals(currentClip.getFile())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a copy of the clip at index and inserts it, then calls
     * VideoClipManager.updateClipsOrderAfterPos with the list and index. It inserts each frame of
     * the copy, recounts totals, saves and reloads this project, and finally reloads the copy's
     * project object, which can be a different instance from this one.
     */
    public VideoClip copyClipIndex(int index) throws SQLException {
        VideoClip originalCopiedClip = getClipByIndex(index);
        VideoClip copiedClip = new VideoClip(originalCopiedClip);
        copiedClip.create();
        VideoClipManager.updateClipsOrderAfterPos(getClipList(), index);

        for (VideoFrame videoFrame : copiedClip.getVideoFrames()) {
            videoFrame.create();
        }

        recountVideoDurationAndFrames();
        update();
        refresh();
        copiedClip.getProject().refresh();

        return copiedClip;
    }

    /**
     * Clamped at zero: a duration of 500 decreased by 800 becomes 0, not -300.
     */
    public void decreaseDuration(int value) {
        mDuration -= value;

        if (mDuration < 0) {
            mDuration = 0;
        }
    }

    /**
     * Same clamping as decreaseDuration, applied to the frame total.
     */
    public void decrementVideoFramesCount(int number) {
        mVideoFramesCount -= number;

        if (mVideoFramesCount < 0) {
            mVideoFramesCount = 0;
        }
    }

    /**
     * Deletes the clips and the thumbnail first, then the two directories keyed by mId, and only
     * then the row, because mId is needed to find those directories.
     */
    @Override
    public int delete() throws SQLException {
        for (VideoClip clip : getClipList()) {
            clip.delete();
        }
        deleteThumbnail();
        FileUtils.deleteRecursively(FileUtils.getProjectRootPath(mId));
        FileUtils.deleteRecursively(FileUtils.getProjectDir(mId));
        return super.delete();
    }

    /**
     * Removes the clip from the list before deleting it, so the recount that follows does not
     * include it. The remaining clips keep their order values, and a null clip raises
     * IllegalArgumentException.
     */
    public void deleteClip(VideoClip clip) throws SQLException {
        if (clip != null) {
            getClipList().remove(clip);
            clip.delete(false);
        } else {
            throw new IllegalArgumentException("deleteClip: a null clip reference.");
        }

        recountVideoDurationAndFrames();
        updateThumbnail();
        update();
    }

    /**
     * The first clip with a matching id is marked for removal, and every clip after it is moved
     * back one position and saved. For example, dropping the clip at position 1 of four moves
     * positions 2 and 3 to 1 and 2. The clip is removed only after the loop, because removing it
     * during iteration would break the iterator.
     */
    public void deleteClipByIdAndDecrementClipsPos(int id) throws SQLException {
        boolean decrement = false;

        VideoClip droppedClip = null;

        for (VideoClip videoClip : getClipList()) {
            if (videoClip.getId() == id && droppedClip == null) {
                droppedClip = videoClip;
                decrement = true;
                continue;
            }

            if (decrement) {
                videoClip.decrementPos();
                videoClip.update();
                Logger.debug("decrement pos: %d", videoClip.getOrder());
            }
        }

        if (droppedClip != null) {
            // Points the dropped clip back at this instance before it is deleted.
            droppedClip.setProject(this);
            droppedClip.delete(false);
            getClipList().remove(droppedClip);
        }

        recountVideoDurationAndFrames();
    }

    /**
     * Same removal by position. It also subtracts the dropped clip's frames from the total, but it
     * does not recount durations or running offsets.
     */
    public void deleteClipByIndex(int indexToDrop) throws SQLException {
        int index = 0;
        boolean decrement = false;
        VideoClip droppedClip = null;

        for (VideoClip clip : getClipList()) {
            if (index == indexToDrop) {
                decrementVideoFramesCount(clip.getVideoFrames().size());
                droppedClip = clip;
                decrement = true;
            } else if (decrement) {
                clip.decrementPos();
                clip.update();
            }

            index++;
        }

        if (droppedClip != null) {
            droppedClip.delete();
            getClipList().remove(droppedClip);
        }
    }

    /**
     * Passes deleteFile through to each frame's delete call.
     */
    public void deleteClipFrames(Collection<VideoFrame> videoFrames, boolean deleteFile)
            throws SQLException {
        for (VideoFrame frame : videoFrames) {
            frame.delete(deleteFile);
        }
    }

    /**
     * Treats progress as a percentage (0–100) of all frames. It finds the first clip whose
     * cumulative share reaches progress and scales the remainder into that clip's duration. With
     * clips of 30 and 70 frames lasting 3000 and 5000, progress 50 passes clip 0 (cumulative 30%),
     * then gives (50−30)/70×5000 ≈ 1428, returning {1, 1428}. If no clip matches, it returns {0,
     * 0}.
     */
    public int[] detectClipIndexByPercentage(float progress) {
        float sectionPercent, nextSectionPercent, previousSectionPercent = 0;
        int framesPassed = 0;
        int i = 0;

        for (VideoClip clip : getClipList()) {
            sectionPercent = ((float) clip.getVideoFrames().size() / mVideoFramesCount) * 100;
            framesPassed += clip.getVideoFrames().size();
            nextSectionPercent = ((float) framesPassed / mVideoFramesCount) * 100;
            if (progress <= nextSectionPercent) {
                int newClipDuration =
                        (int) ((progress - previousSectionPercent) / sectionPercent * clip.getDuration());

                return new int[]{i, newClipDuration};
            } else {
                previousSectionPercent = nextSectionPercent;
            }
            i++;
        }

        return new int[]{0, 0};
    }

    /**
     * Returns {clip index, offset within that clip, frames in earlier clips}. With durations 3000
     * and 5000, timeMs 4000 gives {1, 1000, frames of clip 0}. A time exactly on a boundary, such
     * as 3000, falls in the earlier clip at its end. If no clip matches, the result is {0, 0}.
     */
    public int[] detectClipIndexByTime(int timeMs) {
        int i = 0;
        int currentTimeMs = 0;
        int framesPassed = 0;

        for (VideoClip clip : getClipList()) {
            if (currentTimeMs + clip.getDuration() >= timeMs) {
                int timeFromCurrentClip = timeMs - currentTimeMs;
                return new int[]{i, timeFromCurrentClip, framesPassed};
            } else {
                currentTimeMs += clip.getDuration();
                framesPassed += clip.getVideoFrames().size();
            }
            i++;
        }

        return new int[]{0, 0};
    }

    /**
     * Checks only clips with getType() == 0, the same test hasPhotoClips uses; an empty clip list
     * gives true.
     */
    public boolean existsAllPhotoClips() {
        for (VideoClip clip : getClipList()) {
            if (clip.getType() == 0 && !clip.isPhotoFileExist()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A "color" key in the JSON text wins over the column. On a parse error, the error is reported
     * and the JSON text is set to null in memory, so later calls skip parsing and use the column
     * value.
     */
    public int getBackgroundColor() {
        if (mProjectJsonData != null) {
            try {
                JSONObject json = new JSONObject(mProjectJsonData);
                if (json.has("color")) {
                    return json.getInt("color");
                }
            } catch (JSONException e) {
                ErrorReporter.getInstance().report(e, VideoProject.class.getSimpleName());
                mProjectJsonData = null;
                Logger.error(e);
            }
        }
        return backgroundColor;
    }

    /**
     * Walks the collection because Collection has no indexed access; an index at or past the size,
     * or a negative one, returns null.
     */
    public VideoClip getClipByIndex(int index) {
        int i = 0;
        if (index < getClipList().size()) {
            for (VideoClip _clip : getClipList()) {
                if (i == index) {
                    return _clip;
                }
                i++;
            }
        }
        return null;
    }

    /**
     * Never returns null. A missing list is replaced with a plain ArrayList, which does not write
     * to the database when changed.
     */
    public Collection<VideoClip> getClipList() {
        if (mClipList == null) {
            mClipList = new ArrayList<>();
        }
        return mClipList;
    }

    /**
     * Returns mDate when outputDate is null or fails to parse.
     */
    public Date getOutputVideoDate() {
        if (outputDate != null) {
            try {
                return TimeFormatter.parseDate(outputDate);
            } catch (ParseException e) {
                ErrorReporter.getInstance().report(e, VideoProject.class.getSimpleName());
                e.printStackTrace();
            }
        }
        return mDate;
    }

    public boolean hasPhotoClips() {
        for (VideoClip clip : getClipList()) {
            if (clip.getType() == 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasTransitions() {
        for (VideoClip clip : getClipList()) {
            if (clip.isTransition()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same precedence as getBackgroundColor, but it leaves the JSON text in place on a
     * parse error. The result is stored in backgroundColorArray.
     */
    public float[] initBackgroundColor() {
        if (mProjectJsonData != null) {
            try {
                JSONObject json = new JSONObject(mProjectJsonData);
                if (json.has("color")) {
                    int color = json.getInt("color");
                    backgroundColorArray = convertColorToFloatArray(color);
                    return backgroundColorArray;
                }
            } catch (JSONException e) {
                ErrorReporter.getInstance().report(e, VideoProject.class.getSimpleName());
                Logger.error(e);
            }
        }
        backgroundColorArray = convertColorToFloatArray(backgroundColor);
        return backgroundColorArray;
    }

    /**
     * Unlike canDeleteFile, transitions count as users of the file, and clips with a null file are
     * skipped.
     */
    public boolean isClipFramesNotUsed(VideoClip currentClip) {
        for (VideoClip clip : getClipList()) {
            if (clip.getId() != currentClip.getId()
                    && clip.getFile() != null
                    && clip.getFile().equals(currentClip.getFile())) {
                return false;
            }
        }
        return true;
    }

    /**
     * An audio track is needed if any separate sound has been added or MediaFileUtils finds audio
     * in any clip.
     */
    public boolean isNeedAudioTrack() throws IOException {
        return getSoundList().size() != 0 || MediaFileUtils.hasAudioTrack(getClipList());
    }

    /**
     * True only when no separate sounds exist and every clip's volume is exactly 100; with no
     * sounds and no clips it is also true.
     */
    public boolean isOnlyOriginalAudioWithFullVolume() {
        if (getSoundList().size() == 0) {
            for (VideoClip clip : getClipList()) {
                if (clip.getVolume() != 100) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Recomputes the total in memory only; clip offsets are left unchanged.
     */
    public void recountVideoDuration() {
        mDuration = 0;
        for (VideoClip clip : getClipList()) {
            mDuration += clip.getDuration();
        }
    }

    /**
     * Reloads the row first so the clip list matches the database. It then stores running offsets
     * on each clip: durations 3000, 5000 and 2000 with 30, 50 and 20 frames give secondsBefore 0,
     * 3000, 8000 and framesBefore 0, 30, 80, and totals of 10000 and 100, which are saved with
     * update().
     */
    public void recountVideoDurationAndFrames() throws SQLException {
        refresh();

        int duration = 0;
        int frames = 0;
        for (VideoClip clip : getClipList()) {
            clip.setSecondsBefore(duration);
            clip.setFramesBefore(frames);
            clip.update();
            duration += clip.getDuration();
            frames += clip.getVideoFrames().size();
        }

        mDuration = duration;
        mVideoFramesCount = frames;

        update();
    }

    /**
     * Removes the item from the collection and then deletes its row.
     */
    public void removeAudioData(AudioData audioData) throws Exception {
        mAudioData.remove(audioData);
        audioData.delete();
    }

    public void removeSubtitleData(SubtitleData subtitle) throws Exception {
        mSubtitleData.remove(subtitle);
        subtitle.delete();
    }

    /**
     * Renumbers order as 0..n−1 in the current iteration order, closing gaps left by deletions,
     * and saves each clip.
     */
    public void reorderClips() throws SQLException {
        int i = 0;
        for (VideoClip clip : getClipList()) {
            clip.setOrder(i);
            clip.update();
            i++;
        }
    }

    /**
     * Replaces the cached array and the column value and drops the JSON text, so both getters
     * return the new color from now on. It does not call update().
     */
    public void saveBackgroundColor(int selectedColor) {
        setBackgroundColorArray(convertColorToFloatArray(selectedColor));
        backgroundColor = selectedColor;
        mProjectJsonData = null;
    }

    /**
     * Sets the total to the shift plus the sum of clip durations, without touching the clips; for
     * example, a shift of 1000 over 3000 and 5000 gives 9000.
     */
    public void shiftProjectDuration(int shiftSec) {
        int shiftDuration = shiftSec;
        for (VideoClip videoClip : getClipList()) {
            shiftDuration += videoClip.getDuration();
        }

        this.mDuration = shiftDuration;
    }

    /**
     * Like shiftProjectDuration, but it also sets each clip's secondsBefore starting from the
     * shift: 1000, then 4000 for durations 3000 and 5000. Nothing is saved.
     */
    public void shiftVideoDuration(int shiftSec) {
        int shiftDuration = shiftSec;
        for (VideoClip vc : getClipList()) {
            vc.setSecondsBefore(shiftDuration);
            shiftDuration += vc.getDuration();
        }
        this.mDuration = shiftDuration;
    }

    /**
     * Does no reordering itself. It recounts offsets, picks the thumbnail from the clip now at
     * order 0, and saves after a caller has changed clip orders.
     */
    public void swapClips() throws SQLException {
        recountVideoDurationAndFrames();
        updateThumbnail();

        update();
        refresh();
    }

    /**
     * Finds the first transition that directly follows another transition, deletes the earlier one
     * and gives the later one its position. The break means only one such pair is handled per
     * call.
     */
    public void swapClipsAndRemoveOddTransitions() throws SQLException {
        refresh();

        int index = 0;
        int previousIsTransition;
        for (VideoClip clip : getClipList()) {
            if (clip.isTransition() && index > 0) {
                previousIsTransition = index - 1;
                VideoClip previousClip = getClipByIndex(previousIsTransition);
                if (previousClip.isTransition()) {
                    previousClip.delete();
                    clip.setOrder(previousIsTransition);
                    clip.update();
                    break;
                }
            }

            index++;
        }

        // Reloads so the deleted transition is gone before the offsets are rebuilt.
        refresh();

        // Same running-offset pass as recountVideoDurationAndFrames, without its leading refresh.
        int _duration = 0, _frames = 0;
        for (VideoClip clip : getClipList()) {
            clip.setSecondsBefore(_duration);
            clip.setFramesBefore(_frames);
            clip.update();
            _duration += clip.getDuration();
            _frames += clip.getVideoFrames().size();
        }

        this.mDuration = _duration;
        this.mVideoFramesCount = _frames;

        // Saves the totals, then saves again after updateThumbnail so that the new thumbnail path
        // is stored too.
        update();
        updateThumbnail();
        update();

        refresh();
    }

    /**
     * Exchanges two positions rather than moving a clip: both branches give the clip at fromPos
     * the order toPos and the clip at toPos the order fromPos. Every clip is saved, including the
     * unchanged ones.
     */
    public void swapClipsAtPos(int fromPos, int toPos) throws SQLException {
        if (fromPos == toPos) {
            return;
        }

        int index = 0;

        for (VideoClip clip : getClipList()) {
            if (fromPos > toPos) {
                if (index == fromPos) {
                    clip.setOrder(toPos);
                } else if (index == toPos) {
                    clip.setOrder(fromPos);
                }
            } else if (fromPos < toPos) {
                if (index == fromPos) {
                    clip.setOrder(toPos);
                } else if (index == toPos) {
                    clip.setOrder(fromPos);
                }
            }
            clip.update();

            index++;
        }

        // After saving and reloading, the list follows the new order values, and reorderClips
        // renumbers them as 0..n−1. For example, A, B, C with fromPos 0 and toPos 2 becomes C, B,
        // A.
        update();
        refresh();

        reorderClips();
        recountVideoDurationAndFrames();
        updateThumbnail();

        update();
        refresh();
    }

    /**
     * This text is the input to generateMD5, so any field added here or left out changes what
     * isChanged detects; iterating the lazy audio and subtitle collections queries the database.
     */
    @Override
    public String toString() {
        StringBuilder clips = new StringBuilder();
        StringBuilder subtitles = new StringBuilder();
        StringBuilder audio = new StringBuilder();

        for (VideoClip videoClip : getClipList()) {
            clips.append(videoClip.toString());
        }

        if (mSubtitleData != null) {
            for (SubtitleData sd : mSubtitleData) {
                subtitles.append(sd.toString());
            }
        }

        if (mAudioData != null) {
            for (AudioData ad : mAudioData) {
                audio.append(ad.toString());
            }
        }

        return String.format("Video Project: %s;%s;%s;%s;" +
                        " settings: thumb=%s,orient=%s,dur=%s,framesCount=%s; %s; %s; %s ",
                mTitle, mAuthor, mPlace, mDate,
                mThumbnailPath, getOrientation(), mDuration, mVideoFramesCount,
                clips.toString(), subtitles.toString(), audio.toString());
    }

    /**
     * Uses the clip whose order value is 0, not simply the first in the list; if none has order 0,
     * the path stays as it was. The old thumbnail file is not deleted here.
     */
    public void updateThumbnail() {
        if (hasClips()) {
            for (VideoClip clip : getClipList()) {
                if (clip.getOrder() == 0) {
                    mThumbnailPath = clip.generateThumbnail();
                    break;
                }
            }
        }
    }

    /**
     * @param originalProject video project
     * @param useExistingId   generates new id is false
     * @throws SQLException
     */
    public VideoProject(VideoProject originalProject, boolean useExistingId) throws SQLException {
        // The DAO must be set before create() and update(). With useExistingId false, create()
        // inserts a new row first, so the child copies can refer to its generated id; with true,
        // the copy reuses the original ids and writes nothing to the database.
        setDao(originalProject.getDao());

        if (useExistingId) {
            this.mId = originalProject.getId();
            this.mDate = originalProject.getDate();
        } else {
            create();
            this.mDate = new Date();
        }
        this.outputDate = originalProject.outputDate;
        this.mAuthor = originalProject.getAuthor();
        this.mAutoAddHashtag = originalProject.isAutoAddHashtag();
        this.mDuration = originalProject.getDuration();
        this.mExportedMD5 = originalProject.getExportedMD5();
        this.mFile = originalProject.getFile();
        this.mOrientation = originalProject.mOrientation;
        this.mPhotoDuration = originalProject.getPhotoDuration();
        this.mPlace = originalProject.getPlace();
        this.mProjectJsonData = originalProject.mProjectJsonData;
        this.mThumbnailPath = originalProject.getThumbnailPath();
        // Only a new persistent copy gets the " -copy" suffix and a new date.
        this.mTitle = originalProject.getTitle() + (useExistingId ? "" : " -copy");
        this.mVideoFramesCount = originalProject.getVideoFramesCount();
        this.backgroundColor = originalProject.getBackgroundColor();
        this.backgroundColorArray = originalProject.getBackgroundColorArray();

        // Clips are copied in iteration order and given orders 0..n−1. For a new copy, each clip
        // row is inserted before its frames, so the frames can refer to it.
        mClipList = new ArrayList<>(originalProject.getClipList().size());
        int index = 0;
        for (VideoClip originalClip : originalProject.getClipList()) {
            VideoClip copyClip = new VideoClip(originalClip, this, useExistingId);
            copyClip.setOrder(index++);
            if (!useExistingId) {
                copyClip.create();
            }
            mClipList.add(copyClip);
            if (!useExistingId) {
                for (VideoFrame frame : copyClip.getVideoFrames()) {
                    frame.create();
                }
            }
        }

        // Audio copies either keep the original ids or get new rows; subtitles below follow the
        // same rule.
        mAudioData = new ArrayList<>(originalProject.getSoundList().size());
        for (AudioData originalAudioData : originalProject.getSoundList()) {
            AudioData copyAudioData = new AudioData(originalAudioData);
            copyAudioData.setProject(this);
            if (useExistingId) {
                copyAudioData.setId(originalAudioData.getId());
            } else {
                copyAudioData.create();
            }
            mAudioData.add(copyAudioData);
        }

        mSubtitleData = new ArrayList<>(originalProject.getSubtitleList().size());
        for (SubtitleData originalSubtitleData : originalProject.getSubtitleList()) {
            SubtitleData copySubtitleData = new SubtitleData(originalSubtitleData);
            copySubtitleData.setProject(this);
            if (useExistingId) {
                copySubtitleData.setId(originalSubtitleData.getId());
            } else {
                copySubtitleData.create();
            }
            mSubtitleData.add(copySubtitleData);
        }

        // create() ran before the fields were copied, so update() saves them; the recount then
        // rebuilds the clip offsets from the database.
        if (!useExistingId) {
            update();
            recountVideoDurationAndFrames();
        }
    }

    /**
     * Shortcut for a new persistent duplicate with its own id.
     */
    public VideoProject(VideoProject originalProject) throws SQLException {
        this(originalProject, false);
    }

    /**
     * Returns timeMs unchanged.
     */
    public long adjustBubbleStartTime(long timeMs) {
        long result = timeMs;
        return result;
    }

    /**
     * Divides by 1024 twice with integer division, so 5,000,000 becomes 4882 and then 4.
     */
    public long calculateFilesizeInMb() {
        return (calculateFilesize() / 1024) / 1024;
    }

    /**
     * Deletes every frame of the clip with the file flag false, without checking
     * isClipFramesNotUsed.
     */
    public void deleteClipFramesIfNotUsed(VideoClip currentClip) throws SQLException {
        Collection<VideoFrame> videoFrames = currentClip.getVideoFrames();
        deleteClipFrames(videoFrames, false);
    }

    public boolean deleteFile() {
        return FileUtils.deleteFile(mFile);
    }

    public boolean existsThumbnailPath() {
        return FileUtils.fileExists(mThumbnailPath);
    }

    /**
     * Hashes the toString() text with DensityUtil.md5, so the hash covers the fields and children
     * that toString lists.
     */
    public String generateMD5() {
        return DensityUtil.md5(this.toString());
    }

    /**
     * Records the hash that isChanged compares against later.
     */
    public String generateMD5ForExport() {
        mExportedMD5 = generateMD5();
        return mExportedMD5;
    }

    public String getAuthor() {
        return mAuthor;
    }

    /**
     * Builds the cache on first use through initBackgroundColor.
     */
    public float[] getBackgroundColorArray() {
        return backgroundColorArray == null ? initBackgroundColor() : backgroundColorArray;
    }

    public Date getDate() {
        return mDate;
    }

    public int getDuration() {
        return mDuration;
    }

    public String getDurationAsHumanReadable() {
        return TimeFormatter.formatDuration(mDuration);
    }

    public String getExportedMD5() {
        return mExportedMD5;
    }

    public String getFile() {
        return mFile;
    }

    public int getId() {
        return mId;
    }

    /**
     * A stored value outside the enum's range makes this throw ArrayIndexOutOfBoundsException.
     */
    public VideoLayout.Orientation getOrientation() {
        return VideoLayout.Orientation.values()[mOrientation];
    }

    public int getPhotoDuration() {
        return mPhotoDuration;
    }

    public String getPlace() {
        return mPlace;
    }

    /**
     * Returns the field as it is; unlike getClipList, it does not replace null.
     */
    public Collection<AudioData> getSoundList() {
        return mAudioData;
    }

    public Collection<SubtitleData> getSubtitleList() {
        return mSubtitleData;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getVideoFramesCount() {
        return mVideoFramesCount;
    }

    public boolean hasClips() {
        return getClipList().size() > 0;
    }

    public boolean hasFile() {
        return FileUtils.fileExists(mFile);
    }

    public boolean hasSubtitleList() {
        return mSubtitleData != null && mSubtitleData.size() > 0;
    }

    public boolean hasThumbnailPath() {
        return mThumbnailPath != null;
    }

    public void incrementVideoFramesCount(int number) {
        mVideoFramesCount += number;
    }

    public boolean isAutoAddHashtag() {
        return mAutoAddHashtag;
    }

    /**
     * True if the project was never exported or if its content hash differs from the one saved at
     * export.
     */
    public boolean isChanged() {
        return mExportedMD5 == null || !mExportedMD5.equals(generateMD5());
    }

    /**
     * True once ORMLite has assigned an id, since ids stay 0 until create().
     */
    public boolean isCreated() {
        return getId() != 0;
    }

    public boolean isInLandscape() {
        return getOrientation() == VideoLayout.Orientation.LANDSCAPE;
    }

    public boolean isInPortrait() {
        return getOrientation() == VideoLayout.Orientation.PORTRAIT;
    }

    public boolean isInSquare() {
        return getOrientation() == VideoLayout.Orientation.SQUARE;
    }

    /**
     * Compares the start of mFile with the prefix PathProvider gives for that export type.
     */
    public boolean lastExportIn(int exportType) {
        return getFile().startsWith(PathProvider.getExportPrefix(exportType));
    }

    public void setAuthor(String author) {
        this.mAuthor = author;
    }

    public void setAutoAddHashtag(boolean enabled) {
        this.mAutoAddHashtag = enabled;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundColorArray(float[] backgroundColorArray) {
        this.backgroundColorArray = backgroundColorArray;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public void setFile(String file) {
        this.mFile = file;
    }

    public void setId(int id) {
        this.mId = id;
    }

    /**
     * Stores the ordinal, matching how getOrientation reads it back.
     */
    public void setOrientation(VideoLayout.Orientation orientation) {
        mOrientation = orientation.ordinal();
    }

    /**
     * Stores the date as text in TimeFormatter's format, which getOutputVideoDate parses back.
     */
    public void setOutputVideoDate(Date date) {
        outputDate = TimeFormatter.formatDate(date);
    }

    public void setPhotoDuration(int duration) {
        this.mPhotoDuration = duration;
    }

    public void setPlace(String place) {
        this.mPlace = place;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.mThumbnailPath = thumbnailPath;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setVideoFramesCount(int videoFramesCount) {
        this.mVideoFramesCount = videoFramesCount;
    }
}
