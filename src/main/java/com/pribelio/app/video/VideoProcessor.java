package com.pribelio.app.video;

import android.content.Context;

import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;

import java.util.ArrayList;
import java.util.List;

import unnamed.Logger;
import unnamed.VideoTranscoder;

/**
 * Cuts several parts out of one clip, each into a file of its own (the split of the trim screen): every
 * segment is transcoded from the source with the clip's own audio, one after the other. Progress is
 * reported per segment, from 0 to 100 each.
 */
public class VideoProcessor {

    private final List<Segment> segments = new ArrayList<>();
    private ProgressListener progressListener;
    private String source;
    private volatile boolean cancelled;
    private volatile VideoTranscoder current;

    /**
     * Adds a part to cut, from {@code startMs} to {@code endMs} of the clip, written to
     * {@code outputPath}.
     */
    public void addSegment(int startMs, int endMs, String outputPath) {
        if (endMs <= startMs) {
            throw new IllegalArgumentException("Empty segment " + startMs + "-" + endMs);
        }
        segments.add(new Segment(startMs, endMs, outputPath));
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /** The file to cut from; the clip's own file when not set. */
    public void setSource(String source) {
        this.source = source;
    }

    /** Stops the segment being transcoded and skips the rest. */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        VideoTranscoder transcoder = current;
        if (transcoder != null) {
            transcoder.setCancelled(cancelled);
        }
    }

    /**
     * Transcodes the segments in the order they were added. The clip's file is pointed at the source
     * for the run and set back afterwards.
     *
     * @throws Exception the first failure; later segments are not made
     */
    public void process(Context context, VideoProject project, VideoClip clip) throws Exception {
        String clipFile = clip.getFile();
        boolean swapSource = source != null && !source.equals(clipFile);
        try {
            for (Segment segment : segments) {
                if (cancelled) {
                    Logger.debug("video processing cancelled");
                    return;
                }
                if (swapSource) {
                    clip.setFile(source);
                }
                VideoTranscoder transcoder = VideoTranscoder.create(context, project);
                transcoder.setPortraitAllowed(true);
                transcoder.setFrameRate(60);
                transcoder.setCloneAudioEnabled(true);
                transcoder.setIncludeSoundtrack(false);
                transcoder.setSmoothScaling(false);
                transcoder.setOutputPath(segment.outputPath);
                transcoder.setTrimRange(segment.startMs, segment.endMs);
                transcoder.setProgressListener(new VideoTranscoder.ProgressListener() {
                    @Override
                    public void onProgress(int percents) {
                        if (progressListener != null) {
                            progressListener.onProgress(percents);
                        }
                    }
                });
                current = transcoder;
                transcoder.setCancelled(cancelled);
                transcoder.transcodeClip(clip);
            }
        } finally {
            current = null;
            if (swapSource) {
                clip.setFile(clipFile);
            }
        }
    }

    private static final class Segment {
        final int startMs;
        final int endMs;
        final String outputPath;

        Segment(int startMs, int endMs, String outputPath) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.outputPath = outputPath;
        }
    }

    public interface ProgressListener {
        void onProgress(int percents);
    }
}
