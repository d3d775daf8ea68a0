package com.pribelio.app.video;

import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import unnamed.Logger;
import unnamed.MediaFileUtils;

/**
 * Tells what a media file holds: the MIME type of its video track, or of the picture for an image file.
 * The import accepts videos whose codec {@link #isSupportedCodec is supported} by the transcoder.
 */
public final class CodecUtils {

    /** Video codecs the editor can decode and re-encode. */
    private static final Set<String> SUPPORTED_VIDEO_CODECS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            MediaFormat.MIMETYPE_VIDEO_HEVC,
            MediaFormat.MIMETYPE_VIDEO_MPEG4,
            MediaFormat.MIMETYPE_VIDEO_H263,
            MediaFormat.MIMETYPE_VIDEO_VP8,
            MediaFormat.MIMETYPE_VIDEO_VP9)));

    private CodecUtils() {
    }

    /**
     * The MIME type of the file's video track (for example "video/avc"), or of the picture when it is an
     * image ("image/gif", "image/jpeg"...). {@code originPath}, the file the user picked, is tried when
     * {@code path} tells nothing. Returns an empty string for an unknown file, never null.
     */
    public static String getCodec(String path, String originPath) {
        String codec = getVideoCodec(path, originPath);
        if (codec != null) {
            return codec;
        }
        codec = getImageType(path);
        if (codec == null && originPath != null && !originPath.equals(path)) {
            codec = getImageType(originPath);
        }
        return codec != null ? codec : "";
    }

    /**
     * The MIME type of the first video track of {@code path}, else of {@code originPath}; null when
     * neither holds a readable video track.
     */
    public static String getVideoCodec(String path, String originPath) {
        String codec = readVideoTrackMime(path);
        if (codec == null && originPath != null && !originPath.equals(path)) {
            codec = readVideoTrackMime(originPath);
        }
        return codec;
    }

    public static boolean isSupportedCodec(String codec) {
        return codec != null && SUPPORTED_VIDEO_CODECS.contains(codec.toLowerCase());
    }

    private static String readVideoTrackMime(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            int track = MediaFileUtils.findVideoTrack(extractor);
            return track >= 0 ? extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME) : null;
        } catch (Exception e) {
            Logger.debug("no video track in %s: %s", path, e.getMessage());
            return null;
        } finally {
            extractor.release();
        }
    }

    /** The MIME type of an image file from its header, or null when it is not a picture. */
    private static String getImageType(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outMimeType;
    }
}
