package unnamed;

import android.graphics.Bitmap;

import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoClipManager;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.video.ProjectEditor;

/**
 * Renders the photo clips of a project again from their photos, after the project's background
 * colour changed. Each clip gets a new video file; the old file is kept, so an undo can go back to
 * it.
 */
public class PhotoClipUpdater {
    private final VideoProject project;

    public PhotoClipUpdater(VideoProject project) {
        this.project = project;
    }

    /**
     * Renders every photo clip at its current length. Emits whether any clip was rendered; a
     * failed render is the stream's error.
     */
    public Observable<Boolean> update() {
        return Observable.create(emitter -> {
            boolean changed = false;
            for (VideoClip clip : project.getClipList()) {
                if (clip.isPhoto() && renderPhotoClip(project, clip, clip.getDuration())) {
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
     * Renders the photo clip as a still video of the duration, in the project's orientation and
     * background colour, and stores it on the clip with new frames. The picture comes from the
     * clip's photo, or from the first frame of its video when the photo is gone. Returns false when
     * there is no picture.
     */
    static boolean renderPhotoClip(VideoProject project, VideoClip clip, int duration) throws Exception {
        Bitmap bitmap = null;
        String photo = clip.getPhotoFile();
        if (FileUtils.fileExists(photo)) {
            bitmap = BitmapUtils.decodeFileForScreen(photo, true);
            if (bitmap != null && clip.isFromSquareCamera()) {
                bitmap = BitmapUtils.cropToSquare(bitmap);
            }
        }
        if (bitmap == null && clip.isVideoFileExist()) {
            bitmap = MediaFileUtils.getFrameAtTime(clip.getFile(), 0L);
        }
        if (bitmap == null) {
            Logger.info("no picture for photo clip %d", clip.getId());
            return false;
        }

        String path = ProjectEditor.buildPhotoVideo(project, bitmap, duration).getOutputPath();
        clip.setFile(path);
        clip.setServiceFile(true);
        clip.setDuration((int) MediaFileUtils.getDuration(path));
        clip.updateVideoSize();
        clip.update();
        VideoClipManager.generateVideoFrames(clip);
        return true;
    }
}
