package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

/**
 * The three choices of the save screen, kept in private preferences between visits: the story cut
 * (index 0 full length, then parts of 10, 15, 20, 30, 45 and 60 s), the resolution (0 = 1080p,
 * 1 = 720p, 2 = 360p) and the frame rate (0 = 30 fps, 1 = 60 fps). ShareController stores them
 * under the names the share view reports them by (setVideoWidth takes the story cut, setVideoHeight
 * the resolution, setQuality the frame rate) and hands each back to the view setter that fills the
 * same list (getVideoWidth to setExportWidth, the frame-rate list; getExportHeight to
 * setExportHeight, the resolution list; getExportFrameRate to setExportFrameRate, the story-cut
 * list).
 */
public class ShareSettings {

    static final String PREFS = "share_settings";
    private static final String KEY_STORY_CUT = "story_cut";
    private static final String KEY_RESOLUTION = "resolution";
    private static final String KEY_FRAME_RATE = "frame_rate";

    /** Story-cut lengths in seconds by index; 0 exports the whole project as one file. */
    static final int[] CHUNK_SECONDS = {0, 10, 15, 20, 30, 45, 60};
    /** Export sizes (landscape) by resolution index. */
    static final Point[] SIZES = {new Point(1920, 1080), new Point(1280, 720), new Point(640, 360)};
    /** Frame rates by index. */
    static final int[] FRAME_RATES = {30, 60};

    /** 720p, marked as recommended on the screen. */
    private static final int DEFAULT_RESOLUTION = 1;

    private final SharedPreferences preferences;

    public ShareSettings(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static int clamp(int index, int size, int fallback) {
        return index >= 0 && index < size ? index : fallback;
    }

    private int getStoryCutIndex() {
        return clamp(preferences.getInt(KEY_STORY_CUT, 0), CHUNK_SECONDS.length, 0);
    }

    private int getResolutionIndex() {
        return clamp(preferences.getInt(KEY_RESOLUTION, DEFAULT_RESOLUTION), SIZES.length, DEFAULT_RESOLUTION);
    }

    private int getFrameRateIndex() {
        return clamp(preferences.getInt(KEY_FRAME_RATE, 0), FRAME_RATES.length, 0);
    }

    /** Stores the story-cut index (what ShareView.getVideoWidth reports). */
    public void setVideoWidth(int storyCutIndex) {
        preferences.edit().putInt(KEY_STORY_CUT, storyCutIndex).apply();
    }

    /** Stores the resolution index (what ShareView.getVideoHeight reports). */
    public void setVideoHeight(int resolutionIndex) {
        preferences.edit().putInt(KEY_RESOLUTION, resolutionIndex).apply();
    }

    /** Stores the frame-rate index (what ShareView.getQuality reports). */
    public void setQuality(int frameRateIndex) {
        preferences.edit().putInt(KEY_FRAME_RATE, frameRateIndex).apply();
    }

    /** The frame-rate index, for the list that ShareView.setExportWidth fills. */
    public int getVideoWidth() {
        return getFrameRateIndex();
    }

    /** The resolution index, for ShareView.setExportHeight. */
    public int getExportHeight() {
        return getResolutionIndex();
    }

    /** The story-cut index, for the list that ShareView.setExportFrameRate fills. */
    public int getExportFrameRate() {
        return getStoryCutIndex();
    }

    /** Length of each story-cut part in seconds; 0 for one file of the whole project. */
    public int getChunkLength() {
        return CHUNK_SECONDS[getStoryCutIndex()];
    }

    /** The export frame size (landscape; the exporter turns it for the project's orientation). */
    public Point getExportSize() {
        Point size = SIZES[getResolutionIndex()];
        return new Point(size.x, size.y);
    }

    /** The export frame rate in frames per second. */
    public int getFrameRate() {
        return FRAME_RATES[getFrameRateIndex()];
    }
}
