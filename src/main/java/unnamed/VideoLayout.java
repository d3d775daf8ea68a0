package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.pribelio.app.AppContext;
import com.pribelio.app.VideoProjectScope;
import com.pribelio.app.VideoshopApp;

/**
 * The frame layout of the editing session: the project orientations, the frame size clips are built
 * at on this device, the export resolution chosen on the save screen, and whether the user has Pro.
 */
public final class VideoLayout {

    /** A project's frame shape. The ordinal is stored in the database and in intents: keep the order. */
    public enum Orientation {
        LANDSCAPE,
        PORTRAIT,
        SQUARE
    }

    /** How much each fill level enlarges the picture over the fitted size. */
    static final float FILL_STEP = 0.1f;

    private static volatile VideoLayout instance;

    private Quality quality;
    private Boolean portraitAllowed;
    private int resolution;

    private VideoLayout() {
    }

    public static VideoLayout getInstance() {
        if (instance == null) {
            synchronized (VideoLayout.class) {
                if (instance == null) {
                    instance = new VideoLayout();
                }
            }
        }
        return instance;
    }

    /** The build size for this device: SD on low-memory devices, HD otherwise. */
    public synchronized Quality getQuality() {
        if (quality == null) {
            Quality result = Quality.HD;
            Context context = VideoshopApp.getInstance();
            if (context != null) {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (manager != null && manager.isLowRamDevice()) {
                    result = Quality.SD;
                }
            }
            quality = result;
        }
        return quality;
    }

    /** Width over height of the landscape frame. */
    public float getAspectRatio() {
        Quality q = getQuality();
        return (float) q.getWidth() / q.getHeight();
    }

    /** The frame size of a project of {@code orientation}: landscape as built, portrait turned, square on the short side. */
    public Point getSize(Orientation orientation) {
        Quality q = getQuality();
        switch (orientation) {
            case PORTRAIT:
                return new Point(q.getHeight(), q.getWidth());
            case SQUARE:
                return new Point(q.getHeight(), q.getHeight());
            case LANDSCAPE:
            default:
                return new Point(q.getWidth(), q.getHeight());
        }
    }

    /** The export width chosen for the current save (0 before one was chosen). */
    public synchronized int getResolution() {
        return resolution;
    }

    public synchronized void setResolution(int width) {
        resolution = width;
    }

    /** Whether the device's H.264 encoder takes portrait frames (height above width) of the build size. */
    public synchronized boolean isPortraitAllowed() {
        if (portraitAllowed == null) {
            Quality q = getQuality();
            boolean allowed = true;
            MediaCodecInfo encoder = findEncoder("video/avc");
            if (encoder != null) {
                MediaCodecInfo.VideoCapabilities capabilities =
                        encoder.getCapabilitiesForType("video/avc").getVideoCapabilities();
                allowed = capabilities == null || capabilities.isSizeSupported(q.getHeight(), q.getWidth());
            }
            portraitAllowed = allowed;
        }
        return portraitAllowed;
    }

    /** The zoom that fills a {@code width} x {@code height} frame, as used for camera clips: height over width. */
    public float calculateZoom(int width, int height) {
        if (width <= 0 || height <= 0) {
            return 1.0f;
        }
        return (float) height / width;
    }

    /** The scale of a fill level: 1 at level 0 (fitted), larger by {@link #FILL_STEP} a level. */
    public float getFillScale(int fillLevel) {
        return 1.0f + Math.max(0, fillLevel) * FILL_STEP;
    }

    /** Whether a project is open in the editor. */
    public boolean isOpen() {
        return VideoProjectScope.getInstance().hasActiveProject();
    }

    /** Whether the user has Pro (bought or unlocked). */
    public boolean isPro() {
        VideoshopApp app = VideoshopApp.getInstance();
        AppContext settings = app != null ? app.getAppContext() : null;
        return ProChecker.isPro(settings);
    }

    private static MediaCodecInfo findEncoder(String mime) {
        MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : codecs) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return info;
                }
            }
        }
        return null;
    }
}
