package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.activity.GifExportSettingsActivity;

import java.io.File;

/**
 * Renders a preview GIF of a project into the app's cache: the frames come from a
 * {@link GifFrameExtractor} and are both handed to the listener (for a frame-by-frame preview)
 * and written by a {@link GifEncoder} at low quality. The caller owns the finished file.
 */
public class GifRenderer {

    private final Context context;
    private final Listener listener;
    private GifEncoder encoder;
    private VideoExporter task;

    public GifRenderer(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * @param frameRate preview frames per second
     * @param strength  the filter strength (0 to 1)
     * @param startTrim start in ms of the project, -1 from the start
     * @param endTrim   end in ms of the project, -1 to the end
     */
    public void start(VideoProject project, int width, int height, int frameRate, FilterType filter,
                      float strength, VideoSettings theme, int startTrim, int endTrim) {
        GifExportSettingsActivity.ExportSettings settings = new GifExportSettingsActivity.ExportSettings();
        settings.frameStep = 1000 / Math.max(1, frameRate);
        settings.playbackSpeed = 1f;
        settings.boomerang = false;
        settings.startTrim = startTrim;
        settings.endTrim = endTrim;
        String path = new File(context.getCacheDir(), "gif_preview_" + System.currentTimeMillis() + ".gif")
                .getAbsolutePath();
        final GifEncoder gifEncoder = new GifEncoder(settings, GifEncoder.Quality.LOW, project.getId(), path);
        encoder = gifEncoder;
        gifEncoder.start();
        task = new GifFrameExtractor(context, new GifFrameExtractor.Listener() {
            @Override
            public void onVideoReady(String videoPath) {
                new File(videoPath).delete();
                gifEncoder.finish();
                task = null;
                listener.onFinished(gifEncoder.getOutputPath());
            }

            @Override
            public void onFrameIndex(int sourceFrameIndex) {
                gifEncoder.setSourceFrame(sourceFrameIndex);
            }

            @Override
            public void onProgress(int progress) {
                listener.onPreviewProgress(progress);
                // the second half of the progress is the reading and encoding of the frames
                if (progress >= 50) {
                    listener.onEncodeProgress((progress - 50) * 2);
                }
            }

            @Override
            public void onFrame(Bitmap bitmap) {
                listener.onFrameReady(bitmap);
                gifEncoder.addFrame(bitmap);
            }

            @Override
            public void onCancelled() {
                gifEncoder.cancel();
                task = null;
                listener.onCancelled();
            }
        }).extract(project, width, height, frameRate, filter, strength, theme, startTrim, endTrim);
    }

    /** Stops a running render; the listener is told through onCancelled. */
    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }

    public interface Listener {
        /** The GIF is written to gifName. */
        void onFinished(String gifName);

        /** 0 to 100 of the encoding. */
        void onEncodeProgress(int encodeProgress);

        /** 0 to 100 of the whole render. */
        void onPreviewProgress(int previewProgress);

        /** A frame of the preview, in order (on a worker thread). */
        void onFrameReady(Bitmap bitmap);

        void onCancelled();
    }
}
