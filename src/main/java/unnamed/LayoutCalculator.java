package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;

import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoProject;

import java.sql.SQLException;

/**
 * Frame sizes of a project's orientation, and the check that a project's clips can be laid out
 * (played and exported).
 */
public final class LayoutCalculator {

    /** Largest side a clip may have; bigger videos are beyond common H.264 decoders. */
    static final int MAX_CLIP_SIDE = 4096;

    private LayoutCalculator() {
    }

    /**
     * The frame size built for the orientation from the landscape build size: the short side is
     * the long one over aspectRatio, both rounded down to even numbers for the encoder. Landscape
     * gives long x short, portrait short x long, square short x short. Example: 1280, 720, PORTRAIT,
     * 16/9 gives 720 x 1280.
     */
    public static Point calculateSize(int width, int height, VideoLayout.Orientation orientation, float aspectRatio) {
        int longSide = even(Math.max(width, height));
        int shortSide = aspectRatio > 0 ? even(Math.round(longSide / aspectRatio)) : even(Math.min(width, height));
        switch (orientation) {
            case PORTRAIT:
                return new Point(shortSide, longSide);
            case SQUARE:
                return new Point(shortSide, shortSide);
            case LANDSCAPE:
            default:
                return new Point(longSide, shortSide);
        }
    }

    /**
     * The encoded frame size of an export. A portrait project is encoded upright only where the
     * encoder takes portrait frames (portraitAllowed); otherwise it is encoded lying (long x short)
     * and turned by the file's orientation hint.
     */
    public static Point calculate(int width, int height, VideoLayout.Orientation orientation, boolean portraitAllowed) {
        int longSide = even(Math.max(width, height));
        int shortSide = even(Math.min(width, height));
        switch (orientation) {
            case SQUARE:
                return new Point(shortSide, shortSide);
            case PORTRAIT:
                return portraitAllowed ? new Point(shortSide, longSide) : new Point(longSide, shortSide);
            case LANDSCAPE:
            default:
                return new Point(longSide, shortSide);
        }
    }

    private static int even(int value) {
        return value - (value % 2);
    }

    /**
     * Checks in the background that every clip of the project can be laid out, then calls
     * onClipsReady, or onClipsRejected when some clip cannot ({@link #shouldRemove(VideoClip)}
     * tells which). The result string lists the ids of the rejected clips, null when none.
     */
    public abstract static class ClipTask extends AsyncTask<Void, Void, String> {
        protected final Context context;
        protected final VideoProject project;

        public ClipTask(Context context, VideoProject project) {
            this.context = context;
            this.project = project;
        }

        public abstract void onClipsReady();

        public abstract void onClipsRejected();

        /**
         * A clip is rejected when its video file is missing or a side is larger than common
         * decoders take. A size that could not be read (0) is no reason. Transitions are drawn over
         * their neighbour and never rejected.
         */
        public boolean shouldRemove(VideoClip clip) {
            if (clip.isTransition() || clip.isTransitionClip()) {
                return false;
            }
            if (!clip.isVideoFileExist()) {
                return true;
            }
            int width = clip.getVideoWidth();
            int height = clip.getVideoHeight();
            return Math.max(width, height) > MAX_CLIP_SIDE;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                project.refresh();
            } catch (SQLException e) {
                ErrorReporter.getInstance().report(e, LayoutCalculator.class.getSimpleName());
                Logger.error(e);
            }
            StringBuilder rejected = new StringBuilder();
            for (VideoClip clip : project.getClipList()) {
                if (isCancelled()) {
                    return null;
                }
                if (shouldRemove(clip)) {
                    rejected.append(clip.getId()).append('|');
                }
            }
            return rejected.length() > 0 ? rejected.toString() : null;
        }

        @Override
        protected void onPostExecute(String rejected) {
            if (rejected == null) {
                onClipsReady();
            } else {
                Logger.info("clips rejected: %s", rejected);
                onClipsRejected();
            }
        }
    }
}
