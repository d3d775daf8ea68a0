/*
 * Static helpers that build VideoFrame lists for a VideoClip and shift clip order inside a
 * project. The single-argument generateVideoFrames delegates to the boolean overload, which clears
 * the clip's frames, slices its duration into steps of about 2000 ms and saves each frame through
 * VideoClip.addVideoFrame. The int overload only builds an unsaved list. The two order helpers
 * compare each item's iteration index, not its stored order, and persist every change with
 * update().
 */
package com.pribelio.app.entity;

import com.pribelio.app.db.DatabaseHelper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.ErrorReporter;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.MediaScanner;

/**
 * Helper methods for managing video clips and their frames.
 */
public class VideoClipManager {

    /**
     * Generates video frames for the clip and saves them to database.
     */
    public static void generateVideoFrames(VideoClip videoClip) throws java.sql.SQLException {
        generateVideoFrames(videoClip, false);
    }


    /**
     * The collection must iterate in clip order, since i stands for the position. Example: clip at
     * order 2 means items at index 2 and later, except the clip itself (matched by id), move up by
     * one.
     */
    public static void updateClipsOrderAfterClip(Collection<VideoClip> clips, VideoClip clip) throws java.sql.SQLException {
        int i = 0;
        for (VideoClip item : clips) {
            if (i >= clip.getOrder() && item.getId() != clip.getId()) {
                item.incrementPos();
                item.update();
            }
            i++;
        }
    }


    /**
     * Only items strictly after removedClipPos are shifted; the item at that index keeps its
     * order.
     */
    public static void updateClipsOrderAfterPos(Collection<VideoClip> clips, int removedClipPos) throws SQLException {
        int i = 0;
        for (VideoClip item : clips) {
            if (i > removedClipPos) {
                item.incrementPos();
                item.update();
            }
            i++;
        }
    }

    /**
     * Refreshes from database the clip of the first frame that belongs to the given clip.
     */
    public static void updateFramesForClip(VideoClip sourceParentVideoClip, List<VideoFrame> destinationClip) {
        for (VideoFrame videoFrame : destinationClip) {
            // Only the first frame belonging to the source clip is refreshed; if that refresh
            // fails, the loop tries the next matching frame.
            if (videoFrame.getVideoClip().getId() == sourceParentVideoClip.getId()) {
                try {
                    videoFrame.getVideoClip().refresh();
                } catch (SQLException e) {
                    ErrorReporter.getInstance().report(e, VideoClipManager.class.getSimpleName());
                    e.printStackTrace();
                    continue;
                }
                break;
            }
        }
    }

    /**
     * @see #generateVideoFrames(VideoClip)
     */
    public static void generateVideoFrames(VideoClip videoClip, boolean isTransitionClip) throws SQLException {
        int maxPosAccurancy = 2000;
        Logger.verbose("generateVideoFrames");
        // Float division plus one, then truncation. Example: 5000 ms gives 3.5, so 3 frames of
        // 1666 ms at 0, 2000 and 4000 ms. A duration of 0 still yields one frame; only a duration
        // of -2000 ms or less returns early.
        int numberOfFrames = (int) (videoClip.getDuration() / (float) maxPosAccurancy + 1f);
        if (numberOfFrames <= 0) {
            return; // ничего не надо генерировать!
        }
        int framesDuration = videoClip.getDuration() / numberOfFrames;
        videoClip.getVideoFrames().clear();
        Logger.verbose("Frames " + numberOfFrames + ":" + videoClip.getDuration() + " " + framesDuration);
        String timestamp = FileUtils.getTimestamp();
        for (int i = 0; i < numberOfFrames; i++) {
            VideoFrame videoFrame = new VideoFrame();
            videoFrame.setDao(DatabaseHelper.getInstance().videoFrameDao());
            videoFrame.setVideoClip(videoClip);
            videoFrame.setTransitionFlag(isTransitionClip);
            int posMs = i * maxPosAccurancy;
            // A position landing exactly on the end is pulled back 100 ms. Example: 4000 ms gives
            // 3 frames, and the third moves from 4000 to 3900.
            if (posMs == videoClip.getDuration()) {
                posMs = videoClip.getDuration() - 100;
            }
            videoFrame.setPosMilliseconds(posMs);
            // The last frame takes the remainder so the durations sum to the clip duration: 5000 -
            // 2 * 1666 = 1668.
            if (i == numberOfFrames - 1) {
                videoFrame.setDuration(videoClip.getDuration() - (numberOfFrames - 1) * framesDuration);
            } else {
                videoFrame.setDuration(framesDuration);
            }
            // A file name is set unless transition frames are requested for a clip whose type is
            // not TYPE_TRANSITION_CLIP. An old file with that name is deleted and rescanned so no
            // stale image remains.
            if (!isTransitionClip || videoClip.isTransitionClip()) {
                String fileName = VideoFrameManager.generateFilename(videoFrame, timestamp);
                videoFrame.setFile(fileName);
                if (videoFrame.isFileExists()) {
                    new File(fileName).delete();
                    MediaScanner.getInstance().scanFile(fileName);
                }
            }

            videoClip.addVideoFrame(videoFrame);
        }
    }

    /**
     * Method creates List of VideoFrames without saving them to database!
     *
     * @return list of frames not saved to database
     */
    public static List<VideoFrame> generateVideoFrames(VideoClip videoClip, int numberOfFrames) throws SQLException {
        int maxPosAccurancy = 2000;
        List<VideoFrame> result = new ArrayList<>();

        if (numberOfFrames <= 0) {
            return result;
        }
        int framesDuration = videoClip.getDuration() / numberOfFrames;
        int i = 0;
        while (i < numberOfFrames) {
            VideoFrame videoFrame = new VideoFrame();
            // Here positions are spaced by framesDuration. Example: 1000 ms and 3 frames give 0,
            // 333 and 666 ms, and the last frame lasts 334 ms.
            int posMs = i * framesDuration;
            if (posMs == videoClip.getDuration()) {
                posMs = videoClip.getDuration() - 100;
            }
            // i is raised before the check, so i == numberOfFrames marks the last frame.
            i += 1;
            if (i == numberOfFrames) {
                videoFrame.setDuration(videoClip.getDuration() - (numberOfFrames - 1) * framesDuration);
            } else {
                videoFrame.setDuration(framesDuration);
            }
            videoFrame.setPosMilliseconds(posMs);
            videoFrame.setVideoClip(videoClip);
            result.add(videoFrame);
        }

        return result;
    }
}
