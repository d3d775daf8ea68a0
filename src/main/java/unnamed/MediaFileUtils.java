package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.text.TextUtils;

import com.pribelio.app.entity.VideoClip;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;

/**
 * Reads facts from media files (length, size, rotation, tracks, frames), builds encoder formats,
 * copies audio samples between tracks, and announces new files to the gallery.
 * Times are in milliseconds unless a name or parameter says Us (microseconds).
 */
public final class MediaFileUtils {

    private static final String MIME_AVC = "video/avc";
    private static final String MIME_AAC = "audio/mp4a-latm";
    private static final int DEFAULT_SAMPLE_BUFFER = 1024 * 1024;

    private MediaFileUtils() {
    }

    // ---- metadata ----

    /** The length of the media file in ms, or -1 when it can't be read. */
    public static long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), -1);
        } catch (RuntimeException e) {
            Logger.warnException(e);
            return -1;
        } finally {
            release(retriever);
        }
    }

    /** The length of an audio file in ms (0 when unreadable). */
    public static long getAudioLength(String path) {
        return Math.max(0, getDuration(path));
    }

    /** The length in ms of an audio file inside the app's assets (0 when unreadable); closes {@code fd}. */
    public static long getAssetAudioLength(AssetFileDescriptor fd) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return Math.max(0, parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0));
        } catch (RuntimeException e) {
            Logger.warnException(e);
            return 0;
        } finally {
            release(retriever);
            fd.close();
        }
    }

    /** Width and height of the video as stored (before rotation), or null when unreadable. */
    public static int[] getVideoSize(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            long width = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), -1);
            long height = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), -1);
            if (width <= 0 || height <= 0) {
                return null;
            }
            return new int[]{(int) width, (int) height};
        } catch (RuntimeException e) {
            Logger.warnException(e);
            return null;
        } finally {
            release(retriever);
        }
    }

    /** The rotation (0, 90, 180 or 270) the video is to be shown with; 0 when unknown. */
    public static int getRotation(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            int rotation = (int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION), 0);
            return ((rotation % 360) + 360) % 360;
        } catch (RuntimeException e) {
            Logger.warnException(e);
            return 0;
        } finally {
            release(retriever);
        }
    }

    // ---- frames ----

    /** The frame nearest before {@code timeUs}, or null. */
    public static Bitmap getFrameAtTime(String path, long timeUs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
        } catch (RuntimeException e) {
            Logger.warnException(e);
            return null;
        } finally {
            release(retriever);
        }
    }

    /** The last frame of the video, turned by {@code rotation} degrees; null when unreadable. */
    public static Bitmap loadRotatedBitmap(String path, int rotation) {
        long durationMs = getDuration(path);
        Bitmap frame = getFrameAtTime(path, Math.max(0, durationMs) * 1000L);
        if (frame == null && durationMs > 0) {
            frame = getFrameAtTime(path, 0);
        }
        return BitmapUtils.rotate(frame, rotation);
    }

    /** Whether switching from {@code current} to {@code pending} changes the source file. */
    public static boolean isSourceChanged(VideoClip current, VideoClip pending) {
        if (pending == null) {
            return false;
        }
        return current == null || !TextUtils.equals(current.getFile(), pending.getFile());
    }

    // ---- tracks ----

    public static MediaExtractor createExtractor(VideoClip clip) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(clip.getFile());
        return extractor;
    }

    /** The index of the first video track, or -1. */
    public static int findVideoTrack(MediaExtractor extractor) {
        return findTrack(extractor, "video/");
    }

    /** The index of the first audio track, or -1. */
    public static int findAudioTrack(MediaExtractor extractor) {
        return findTrack(extractor, "audio/");
    }

    private static int findTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    /** The audio track format of the clip's file, or null when it has none. */
    private static MediaFormat audioFormat(VideoClip clip) throws IOException {
        if (clip == null || clip.isPhoto() || clip.getFile() == null) {
            return null;
        }
        MediaExtractor extractor = createExtractor(clip);
        try {
            int track = findAudioTrack(extractor);
            return track >= 0 ? extractor.getTrackFormat(track) : null;
        } finally {
            extractor.release();
        }
    }

    public static boolean hasAudioTrack(VideoClip clip) throws IOException {
        return audioFormat(clip) != null;
    }

    /** Whether any of the clips has an audio track. */
    public static boolean hasAudioTrack(Collection<VideoClip> clips) throws IOException {
        for (VideoClip clip : clips) {
            if (hasAudioTrack(clip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the clips' own audio can be copied into the output as it is, without decoding and mixing:
     * the original audio is to be included, every clip is a video with an AAC track, all tracks share
     * sample rate and channel count, and all clips play at the same volume.
     */
    public static boolean canCloneAudioTrack(Collection<VideoClip> clips, boolean originalIncluded) throws IOException {
        if (!originalIncluded || clips == null || clips.isEmpty()) {
            return false;
        }
        MediaFormat first = null;
        int volume = -1;
        for (VideoClip clip : clips) {
            MediaFormat format = audioFormat(clip);
            if (format == null || !MIME_AAC.equals(format.getString(MediaFormat.KEY_MIME))) {
                return false;
            }
            if (first == null) {
                first = format;
                volume = clip.getVolume();
            } else if (format.getInteger(MediaFormat.KEY_SAMPLE_RATE) != first.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    || format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != first.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    || clip.getVolume() != volume) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the audio samples of the extractor's audio track into {@code trackIndex} of the muxer.
     * The clip starts at {@code currentTimeUs} of the source timeline; samples before the export's
     * start {@code startTimeUs} are skipped. Samples are written from {@code segmentStartUs} on (sped
     * up or slowed down when {@code speedAdjuster} is enabled) and never before {@code lastTimestampUs}.
     *
     * @return the presentation time of the last sample written (or {@code lastTimestampUs} when none was)
     */
    public static long copyAudioSegment(MediaExtractor extractor, SpeedAdjuster speedAdjuster, MediaMuxer muxer,
                                        int trackIndex, long currentTimeUs, long startTimeUs, long lastTimestampUs,
                                        long segmentStartUs) {
        int audioTrack = findAudioTrack(extractor);
        if (audioTrack < 0) {
            return lastTimestampUs;
        }
        extractor.selectTrack(audioTrack);
        MediaFormat format = extractor.getTrackFormat(audioTrack);
        int bufferSize = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : DEFAULT_SAMPLE_BUFFER;
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(bufferSize, 1));

        long skipUs = Math.max(0, startTimeUs - currentTimeUs);
        if (skipUs > 0) {
            extractor.seekTo(skipUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        float speed = speedAdjuster != null && speedAdjuster.isEnabled() && speedAdjuster.getSpeed() > 0
                ? speedAdjuster.getSpeed() : 1f;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long last = lastTimestampUs;
        while (true) {
            buffer.clear();
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                break;
            }
            long sampleTime = extractor.getSampleTime();
            if (sampleTime >= skipUs) {
                long pts = segmentStartUs + (long) ((sampleTime - skipUs) / speed);
                if (pts < last) {
                    pts = last;
                }
                info.set(0, size, pts, (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(trackIndex, buffer, info);
                last = pts;
            }
            if (!extractor.advance()) {
                break;
            }
        }
        extractor.unselectTrack(audioTrack);
        return last;
    }

    // ---- geometry ----

    /**
     * The x and y scale that fit a {@code width} x {@code height} video (shown turned by
     * {@code sourceRotation}) into an {@code outWidth} x {@code outHeight} frame (rendered turned by
     * {@code outRotation}) keeping its shape: the longer side fills the frame (scale 1), the other is
     * smaller (scale below 1).
     */
    public static float[] computeScale(int width, int height, int outWidth, int outHeight, int outRotation, int sourceRotation) {
        float srcWidth = width;
        float srcHeight = height;
        if (sourceRotation % 180 != 0) {
            srcWidth = height;
            srcHeight = width;
        }
        float dstWidth = outWidth;
        float dstHeight = outHeight;
        if (outRotation % 180 != 0) {
            dstWidth = outHeight;
            dstHeight = outWidth;
        }
        if (srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0) {
            return new float[]{1f, 1f};
        }
        float srcAspect = srcWidth / srcHeight;
        float dstAspect = dstWidth / dstHeight;
        if (srcAspect > dstAspect) {
            return new float[]{1f, dstAspect / srcAspect};
        }
        return new float[]{srcAspect / dstAspect, 1f};
    }

    // ---- encoder formats ----

    /** An H.264 format fed from a surface. */
    public static MediaFormat buildVideoFormat(int width, int height, int bitrate, int frameRate, int keyFrameInterval) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        return format;
    }

    public static MediaFormat buildAudioFormat(String mime, int sampleRate, int aacProfile, int channelCount, int bitrate) {
        MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, DEFAULT_SAMPLE_BUFFER);
        return format;
    }

    // ---- gallery ----

    /** Announces a written (or deleted) file to the media store. */
    public static void scanFile(Context context, String path) {
        MediaScanner.getInstance().scanFile(path);
    }

    // ----

    private static long parseLong(String value, long fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // release() declares IOException from API 29 on; nothing is left to free then.
            Logger.trace(e);
        }
    }
}
