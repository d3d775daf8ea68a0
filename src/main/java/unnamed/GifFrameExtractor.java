package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.pribelio.app.entity.VideoProject;

import java.io.File;

/**
 * Makes the frames of a GIF: first the project's range is exported (with filter, strength and
 * theme, without audio) by a {@link VideoExporter} at the GIF's frame rate, then that video is read
 * frame by frame with MediaMetadataRetriever, one frame every frame step. Progress runs 0-50 over
 * the export and 50-100 over the frames. onFrameIndex and onFrame come on the worker thread (the
 * encoding can be done there); onProgress, onVideoReady and onCancelled come on the main thread.
 */
public class GifFrameExtractor {

    private static final String TAG = GifFrameExtractor.class.getSimpleName();

    /** The share method code of a GIF export. */
    static final int SHARE_METHOD_GIF = 9;

    private final Context context;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean cancelled;
    private boolean cancelReported;

    public GifFrameExtractor(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Starts the extraction and returns its task; cancelling the task stops either phase and
     * reports onCancelled once.
     *
     * @param frameRate frames per second of the GIF
     * @param strength  the filter strength (0 to 1)
     * @param startTrim start of the range in ms of the project (0 or less: from the start)
     * @param endTrim   end of the range in ms of the project (0 or less: to the end)
     */
    public VideoExporter extract(VideoProject project, int width, int height, final int frameRate,
                                 FilterType filter, float strength, VideoSettings theme,
                                 int startTrim, int endTrim) {
        ExtractionTask task = new ExtractionTask(project);
        task.setFilter(filter);
        task.setSpeed(strength);
        task.setTheme(theme);
        task.setQuality(2);
        task.setSaveCopy(false);
        task.setWidth(width);
        task.setHeight(height);
        task.setFrameRate(frameRate);
        AudioConfig audioConfig = new AudioConfig();
        audioConfig.setEnabled(false);
        task.setAudioConfig(audioConfig);
        if (startTrim > 0) {
            task.setStartTime(startTrim);
        }
        if (endTrim > 0) {
            task.setEndTime(endTrim);
        }
        task.setProgressListener(new VideoExporter.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                if (!cancelled) {
                    listener.onProgress(progress / 2);
                }
            }
        });
        task.setListener(new VideoExporter.Listener() {
            @Override
            public void onExportComplete(int statusCode, final String outputPath) {
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readFrames(outputPath, frameRate);
                    }
                }, "GifFrameExtractor");
                reader.start();
            }

            @Override
            public void onExportFailed() {
                reportCancelled();
            }

            @Override
            public void onEncoderInfo(int progress, boolean isHighProfile) {
            }

            @Override
            public void onExportStarted() {
            }
        });
        task.start();
        return task;
    }

    /** Reads one frame every 1000 / frameRate ms of the video and hands each on. */
    void readFrames(final String videoPath, int frameRate) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long durationMs = durationText != null ? Long.parseLong(durationText) : 0;
            long stepMs = Math.max(1, 1000 / Math.max(1, frameRate));
            int count = (int) Math.max(1, durationMs / stepMs);
            int lastPercent = -1;
            for (int i = 0; i < count && !cancelled; i++) {
                Bitmap frame = retriever.getFrameAtTime(i * stepMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame != null && !cancelled) {
                    listener.onFrameIndex(i);
                    listener.onFrame(frame);
                }
                final int percent = 50 + (i + 1) * 50 / count;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled) {
                                listener.onProgress(percent);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, TAG);
            Logger.error(e);
            cancelled = true;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        if (cancelled) {
            new File(videoPath).delete();
            reportCancelled();
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    new File(videoPath).delete();
                    reportCancelled();
                } else {
                    listener.onVideoReady(videoPath);
                }
            }
        });
    }

    /** Tells the listener once, on the main thread, that no GIF comes. */
    private void reportCancelled() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelReported) {
                    cancelReported = true;
                    listener.onCancelled();
                }
            }
        });
    }

    /** The export of the GIF's video, whose cancel also stops the reading of frames. */
    private class ExtractionTask extends VideoExporter {
        ExtractionTask(VideoProject project) {
            super(context, project, SHARE_METHOD_GIF, VideoLayout.getInstance(), project.getOrientation());
        }

        @Override
        public void cancel() {
            boolean wasCancelled = cancelled;
            cancelled = true;
            super.cancel();
            if (!wasCancelled) {
                reportCancelled();
            }
        }
    }

    public interface Listener {
        /** All frames were handed on; videoPath is the intermediate video. */
        void onVideoReady(String videoPath);

        /** The index (in frame steps) of the frame that onFrame brings next. */
        void onFrameIndex(int sourceFrameIndex);

        /** 0 to 100. */
        void onProgress(int progress);

        void onFrame(Bitmap bitmap);

        void onCancelled();
    }
}
