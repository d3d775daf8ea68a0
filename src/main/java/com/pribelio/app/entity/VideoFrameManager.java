/*
 * Builds image file paths inside a project's thumbnails directory, found through the clip's
 * project id; a null clip or project throws NullPointerException.
 */
package com.pribelio.app.entity;

import unnamed.FileUtils;

public class VideoFrameManager {

    /**
     * The name ends in the frame position only for clip type 1, otherwise in 0; for example, clip
     * 7, prefix "f" and position 1500 give <thumbnails>/7_f_1500.
     */
    public static String generateFilename(final VideoFrame videoFrame, String prefix) {

        return String.format("%s/%s_%s_%s", FileUtils.getThumbnailsPath(videoFrame.getVideoClip().getProject().getId()), videoFrame.getVideoClip().getId(), prefix,
                videoFrame.getVideoClip().getType() == 1 ? videoFrame.getPosMilliseconds() : 0);
    }

    public static String generateThumbnailPath(final VideoClip videoClip)
    {
        return String.format("%s/%s_%s_thumbnail", FileUtils.getThumbnailsPath(videoClip.getProject().getId()), videoClip.getId(), FileUtils.getTimestamp());
    }
}
