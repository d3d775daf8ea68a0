package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pribelio.app.entity.VideoProject;

import java.io.File;

/**
 * Exports a whole project (or a timed part of it) to one MP4 file on a background thread. The work
 * is done by a {@link VideoTranscoder}: the project's clips are decoded, drawn through the chosen
 * filter and theme, encoded at the chosen size, frame rate and quality, and muxed with the project's
 * audio (unless the {@link AudioConfig} turns audio off). The listeners are called on the main
 * thread. Also serves as the save screen's export task (isRunning, retry, release).
 */
public class VideoExporter {

    private static final String TAG = VideoExporter.class.getSimpleName();

    /** Bits per pixel and frame for the qualities 0 (low), 1 (medium) and 2 (high). */
    private static final float[] BITS_PER_PIXEL = {0.07f, 0.1f, 0.14f};

    private final Context context;
    private final VideoProject project;
    private final int shareMethod;
    private final VideoLayout session;
    private final VideoLayout.Orientation orientation;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FilterType filter = FilterType.NORMAL;
    private float filterStrength = 1.0f;
    private VideoSettings theme = VideoSettings.NONE;
    private int quality = 2;
    private boolean saveCopy;
    private int frameRate = 30;
    private int width;
    private int height;
    private int startTime = -1;
    private int endTime = -1;
    private int part;
    private AudioConfig audioConfig;

    private Listener listener;
    private ProgressListener progressListener;

    private volatile VideoTranscoder transcoder;
    private volatile boolean running;
    private volatile boolean cancelled;
    private Thread worker;
    private String outputPath;

    /**
     * @param shareMethod the share method code of the export (see ShareController); it picks the
     *                    output folder and is reported back as the status code on completion
     * @param session     the layout of the editing session, which gives the frame size when no
     *                    width and height are set
     * @param orientation the project's orientation
     */
    public VideoExporter(Context context, VideoProject project, int shareMethod, VideoLayout session,
                         VideoLayout.Orientation orientation) {
        this.context = context.getApplicationContext();
        this.project = project;
        this.shareMethod = shareMethod;
        this.session = session;
        this.orientation = orientation;
    }

    public void setFilter(FilterType filter) {
        this.filter = filter != null ? filter : FilterType.NORMAL;
    }

    /**
     * The value the share screen keeps as its "speed": the filter strength chosen in the editor
     * (0 to 1; SaveVideoActivity hands video_filter_strength_key to ShareController.initProject),
     * applied as the opacity of the filter over the unfiltered picture.
     */
    public void setSpeed(float filterStrength) {
        this.filterStrength = filterStrength;
    }

    public void setTheme(VideoSettings theme) {
        this.theme = theme != null ? theme : VideoSettings.NONE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** 0 low, 1 medium, 2 high; picks the video bitrate. */
    public void setQuality(int quality) {
        this.quality = Math.max(0, Math.min(BITS_PER_PIXEL.length - 1, quality));
    }

    /** Whether a copy of the finished file is also put in the gallery folder. */
    public void setSaveCopy(boolean saveCopy) {
        this.saveCopy = saveCopy;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setAudioConfig(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
    }

    /** Start of the exported range in ms of the project timeline. */
    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    /** End of the exported range in ms of the project timeline. */
    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    /** The 1-based number of this part in a chunked export; 0 for a whole-project export. */
    public void setPart(int part) {
        this.part = part;
    }

    public int getPart() {
        return part;
    }

    public boolean isRunning() {
        return running;
    }

    /** The file of the last started export, or null before the first start. */
    public String getOutputPath() {
        return outputPath;
    }

    /** The bitrate for the output size, frame rate and quality. */
    int computeBitrate(int outWidth, int outHeight) {
        return Math.round(outWidth * outHeight * Math.max(frameRate, 1) * BITS_PER_PIXEL[quality]);
    }

    /** The file the export writes: the gallery folder for a camera-roll save, else the app's export folder. */
    String createOutputPath() {
        int exportType = shareMethod == 2 ? PathProvider.EXPORT_GALLERY : PathProvider.EXPORT_PRIVATE;
        File dir = new File(PathProvider.getExportPrefix(exportType));
        dir.mkdirs();
        String name = "VID_" + FileUtils.getTimestamp() + (part > 0 ? "_part" + part : "") + ".mp4";
        File file = new File(dir, name);
        int n = 1;
        while (file.exists()) {
            file = new File(dir, "VID_" + FileUtils.getTimestamp() + (part > 0 ? "_part" + part : "")
                    + "(" + n++ + ").mp4");
        }
        return file.getAbsolutePath();
    }

    /**
     * Starts the export on a worker thread. Does nothing while an export of this instance runs.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        cancelled = false;
        outputPath = createOutputPath();
        final String path = outputPath;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                export(path);
            }
        }, "VideoExporter");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !cancelled) {
                    listener.onExportStarted();
                }
            }
        });
        worker.start();
    }

    /** Starts the export again with the same settings, unless it is running. */
    public void retry() {
        if (!running) {
            start();
        }
    }

    /** Stops a running export; its partial file is deleted and no listener is called for it. */
    public void cancel() {
        cancelled = true;
        VideoTranscoder current = transcoder;
        if (current != null) {
            current.setCancelled(true);
        }
    }

    /** Cancels and forgets the listeners, for a screen that goes away. */
    public void release() {
        cancel();
        listener = null;
        progressListener = null;
    }

    private void export(final String path) {
        try {
            VideoTranscoder exporter = VideoTranscoder.create(context, project);
            int outWidth = width;
            int outHeight = height;
            if (outWidth <= 0 || outHeight <= 0) {
                android.graphics.Point size = session.getSize(orientation);
                outWidth = size.x;
                outHeight = size.y;
            }
            BaseGlFilter renderer = FilterFactory.create(filter, SamplerType.SAMPLER_EXTERNAL_OES, project);
            renderer.setOpacity(Math.max(0f, Math.min(1f, filterStrength)));
            exporter.setRenderer(renderer);
            exporter.setTransition(theme);
            exporter.setOrientation(orientation);
            exporter.setWidth(outWidth);
            exporter.setHeight(outHeight);
            exporter.setFrameRate(frameRate);
            exporter.setVideoBitrate(computeBitrate(outWidth, outHeight));
            exporter.setOutputPath(path);
            exporter.setCloneAudioEnabled(true);
            if (audioConfig != null) {
                exporter.setAudioConfig(audioConfig);
            }
            if (startTime > 0) {
                exporter.setStartTime(startTime);
            }
            if (endTime > 0) {
                exporter.setEndTime(endTime);
            }
            exporter.setProgressListener(new VideoTranscoder.ProgressListener() {
                @Override
                public void onProgress(final int percents) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progressListener != null && !cancelled) {
                                progressListener.onProgress(percents);
                            }
                        }
                    });
                }
            });
            final boolean highProfile = quality == BITS_PER_PIXEL.length - 1;
            final int bitrate = computeBitrate(outWidth, outHeight);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && !cancelled) {
                        listener.onEncoderInfo(bitrate, highProfile);
                    }
                }
            });
            transcoder = exporter;
            exporter.setCancelled(cancelled);
            if (!cancelled) {
                exporter.transcodeProject(project);
            }
            if (cancelled) {
                new File(path).delete();
                Logger.debug("export cancelled");
                return;
            }
            if (saveCopy && shareMethod != 2) {
                File dir = new File(PathProvider.getExportPrefix(PathProvider.EXPORT_GALLERY));
                dir.mkdirs();
                File copy = new File(dir, new File(path).getName());
                FileUtils.copyFile(new File(path), copy);
                MediaFileUtils.scanFile(context, copy.getAbsolutePath());
            }
            finish(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && !cancelled) {
                        listener.onExportComplete(shareMethod, path);
                    }
                }
            });
        } catch (final Throwable e) {
            ErrorReporter.getInstance().report(e, TAG);
            Logger.error(e);
            new File(path).delete();
            finish(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && !cancelled) {
                        listener.onExportFailed();
                    }
                }
            });
        } finally {
            transcoder = null;
            if (cancelled) {
                running = false;
            }
        }
    }

    /** Marks the export as finished and runs the callback on the main thread. */
    private void finish(final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                running = false;
                callback.run();
            }
        });
    }

    /**
     * Told about the course of an export, on the main thread.
     */
    public interface Listener {
        /** The output file is complete; statusCode is the share method the export was made for. */
        void onExportComplete(int statusCode, String outputPath);

        void onExportFailed();

        /** The encoder's bitrate (bits per second), and whether the highest quality is used. */
        void onEncoderInfo(int bitrate, boolean isHighProfile);

        void onExportStarted();
    }

    public interface ProgressListener {
        /** 0 to 100. */
        void onProgress(int progress);
    }
}
