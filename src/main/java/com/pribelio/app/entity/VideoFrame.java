/*
 * Persists one video frame as a row of the video_frame table through ORMLite, linked to its parent
 * VideoClip, along with its image file path, position, duration and transition flag. A frame that
 * carries a DAO can use the inherited create, update and delete calls directly. Its delete also
 * removes the frame's image file and any cached bitmap for that file. The decoded picture and the
 * clip-position state exist only in memory and are set by callers.
 */
package com.pribelio.app.entity;

import android.graphics.Bitmap;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;

import unnamed.ThumbnailCache;

@DatabaseTable(tableName = "video_frame")
public class VideoFrame extends BaseDaoEnabled<VideoFrame, Integer>{
    //Used at application level
    private Bitmap mPicture = null;

    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    @DatabaseField(columnName = "clip_id", foreign = true, foreignAutoRefresh = true)
    private VideoClip mVideoClip;

    @DatabaseField(columnName = "pos_second", dataType = DataType.INTEGER)
    private int mPosMilliseconds = 0;

    @DatabaseField(columnName = "file", dataType = DataType.STRING)
    private String mFile;

    @DatabaseField(columnName = "duration", dataType = DataType.INTEGER)
    private int mDuration = 0;

    @DatabaseField(columnName = "is_transition", dataType = DataType.BOOLEAN)
    private boolean mTransitionFlag = false;

    /**
     * Not persisted, like the two flags below; they read 0 and false after each load and change
     * only through their setters.
     */
    private long mDurationBefore = 0;
    private boolean mOnlyOneInClip = false;

    private boolean mLastInClip = false;

    public boolean isFileExists() {

        if (mFile == null) {
            return false;
        }

        return new File(mFile).exists();
    }

    public VideoFrame() {
    }

    /**
     * Copies the DAO so the copy can be created in the database, but not the id, so it stays 0 and
     * ORMLite generates a new one on create. The picture reference is shared, and the
     * duration-before and clip-position flags keep their defaults.
     */
    public VideoFrame(VideoFrame frame) {

        this.setDao(frame.getDao());

        this.setDuration(frame.getDuration());
        this.setFile(frame.getFile());
        this.setPicture(frame.getPicture());
        this.setPosMilliseconds(frame.getPosMilliseconds());
        this.setTransitionFlag(frame.isTransition());
        this.setVideoClip(frame.getVideoClip());
    }

    @Override
    public int delete() throws SQLException {
        return delete(true);
    }

    /**
     * Passing false removes only the row and leaves the file on disk. The bitmap is dropped from
     * ThumbnailCache before it is recycled, so later cache lookups for this path do not return a
     * recycled bitmap. The row is deleted whether or not a file was found.
     */
    public int delete(boolean deleteFile) throws SQLException {

        if (mFile != null && deleteFile) {
            File file = new File(mFile);
            if (file.exists()) {
                Bitmap bitmap = ThumbnailCache.getInstance().get(mFile);
                if (bitmap != null) {
                    ThumbnailCache.getInstance().remove(mFile);
                    bitmap.recycle();
                }
                file.delete();
            }
        }

        return super.delete();
    }

    public int getDuration() {
        return mDuration;
    }

    public long getDurationBefore() {
        return mDurationBefore;
    }

    public String getFile() {
        return mFile;
    }

    public int getId() {
        return mId;
    }

    public Bitmap getPicture() {
        return mPicture;
    }

    public int getPosMilliseconds() {
        return mPosMilliseconds;
    }

    public VideoClip getVideoClip() {
        return mVideoClip;
    }

    /**
     * A frame at position 0, the start of its clip, counts as a key frame.
     */
    public boolean isKeyFrame() {
        return mPosMilliseconds == 0;
    }

    public boolean isLastInClip() {
        return mLastInClip;
    }

    public boolean isOnlyOneInClip() {

        return mOnlyOneInClip;
    }

    public boolean isTransition() {
        return mTransitionFlag;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public void setDurationBefore(long duration) {
        this.mDurationBefore = duration;
    }

    public void setFile(String file) {
        this.mFile = file;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public void setLastInClip(boolean lastInClip) {
        this.mLastInClip = lastInClip;
    }

    public void setOnlyOneInClip(boolean onlyOneInClip) {
        this.mOnlyOneInClip = onlyOneInClip;
    }

    public void setPicture(Bitmap frame) {
        this.mPicture = frame;
    }

    public void setPosMilliseconds(int position) {
        this.mPosMilliseconds = position;
    }

    public void setTransitionFlag(boolean transition_flag) {
        this.mTransitionFlag = transition_flag;
    }

    public void setVideoClip(VideoClip videoClip) {
        this.mVideoClip = videoClip;
    }
}
