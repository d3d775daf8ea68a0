package unnamed;

import android.app.Activity;
import android.os.Build;

import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;

import java.io.File;

/**
 * Prepares the project attachment of a bug report: a text file describing the project (its
 * settings, clips, texts and sounds, and whether each clip's media file is still there), written
 * next to the saved reports. The report itself is sent by the caller once the file is ready.
 */
public final class BugReportSender {

    /**
     * Told, on the main thread, where the prepared attachment is.
     */
    public interface Callback {
        void onReady(String filePath);
    }

    private BugReportSender() {
    }

    /**
     * Writes the attachment on the IO scheduler and passes its path to the callback, unless the
     * activity is gone by then. A failed write is reported and logged, and the callback is not
     * called.
     */
    public static void send(final VideoProject project, final Activity activity, final String text,
                            final Callback callback) {
        Observable.create(new Emitter<String>() {
            @Override
            public void subscribe(SingleEmitter<String> result) throws Exception {
                result.onSuccess(writeAttachment(project, text));
            }
        })
                .subscribeOn(IoScheduler.io())
                .observeOn(MainScheduler.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String filePath) {
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }
                        callback.onReady(filePath);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorReporter.getInstance().report(e, BugReportSender.class.getSimpleName());
                        Logger.error(e);
                    }
                });
    }

    private static String writeAttachment(VideoProject project, String text) {
        StringBuilder info = new StringBuilder();
        info.append("Report: ").append(text).append('\n');
        info.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append('\n');
        String name = "project";
        if (project != null) {
            name = "project_" + project.getId();
            info.append(project.toString()).append('\n');
            info.append("Photo duration: ").append(project.getPhotoDuration()).append('\n');
            for (VideoClip clip : project.getClipList()) {
                String file = clip.getFile();
                info.append("Clip ").append(clip.getId()).append(": ").append(file);
                if (file != null) {
                    File media = new File(file);
                    info.append(media.exists() ? " (" + media.length() + " bytes)" : " (missing)");
                }
                info.append('\n');
            }
        } else {
            info.append("No project\n");
        }
        return FileUtils.saveCrashReport(info.toString(), name + "_" + FileUtils.getTimestamp());
    }
}
