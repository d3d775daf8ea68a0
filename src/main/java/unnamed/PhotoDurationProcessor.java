package unnamed;

import android.graphics.Point;

import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;

/**
 * Brings a project's photo clips in line with its settings after they changed: a photo clip whose
 * length is not the project's photo duration, or whose frame has not the shape of the project's
 * orientation (wide, tall or square), is rendered again.
 */
public class PhotoDurationProcessor {
    private final VideoProject project;

    public PhotoDurationProcessor(VideoProject project) {
        this.project = project;
    }

    /**
     * Brings the stored totals and thumbnail of the project up to date after its settings were
     * saved. The photo clips themselves are rendered by {@link #process(int)}.
     */
    public static void applyToProject(VideoProject project) {
        if (project == null) {
            return;
        }
        try {
            project.recountVideoDurationAndFrames();
            project.updateThumbnail();
            project.update();
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, PhotoDurationProcessor.class.getSimpleName());
            Logger.error(e);
        }
    }

    /**
     * Renders the photo clips that do not match the settings. previousDuration is the photo
     * duration before the change: when it differs, every photo clip takes the new one. Emits
     * whether any clip was rendered.
     */
    public Observable<Boolean> process(final int previousDuration) {
        return Observable.create(emitter -> {
            int duration = project.getPhotoDuration();
            boolean durationChanged = duration != previousDuration;
            Point frame = frameSize();
            boolean changed = false;
            for (VideoClip clip : project.getClipList()) {
                if (!clip.isPhoto()) {
                    continue;
                }
                if ((durationChanged || !fitsShape(clip, frame))
                        && PhotoClipUpdater.renderPhotoClip(project, clip, duration)) {
                    changed = true;
                }
            }
            if (changed) {
                project.recountVideoDurationAndFrames();
            }
            emitter.onSuccess(changed);
        });
    }

    /**
     * Whether the clip's video, as shown (after its rotation), is wide, tall or square like the
     * frame. A size that could not be read counts as fitting.
     */
    private static boolean fitsShape(VideoClip clip, Point frame) {
        int width = clip.getVideoWidth();
        int height = clip.getVideoHeight();
        if (width <= 0 || height <= 0) {
            return true;
        }
        int rotation = MediaFileUtils.getRotation(clip.getFile());
        if (rotation == 90 || rotation == 270) {
            int swap = width;
            width = height;
            height = swap;
        }
        return Integer.signum(width - height) == Integer.signum(frame.x - frame.y);
    }

    private Point frameSize() {
        VideoLayout videoLayout = VideoLayout.getInstance();
        Quality quality = videoLayout.getQuality();
        return LayoutCalculator.calculateSize(quality.getWidth(), quality.getHeight(),
                project.getOrientation(), videoLayout.getAspectRatio());
    }
}
