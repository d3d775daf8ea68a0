// Stand-in for the download of theme packs (the files of the themed transitions, one set per project
// orientation) from the maker's theme server. There is no theme server in this build: a pack that is not
// already on the device cannot be fetched, and the download fails the way a network failure does.
package unnamed;

import com.pribelio.app.VideoshopApp;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Where the theme packs of the themed transitions are kept on the device, and their download.
 * A pack is a folder per theme and orientation under the app's data folder:
 * {@code themes/<theme id>/<orientation>}. Built-in transitions (no theme id) need no pack.
 */
public final class ThemeDownloader {

    private ThemeDownloader() {
    }

    /**
     * The folder of the pack of the type's theme for the orientation; null for a built-in type.
     */
    public static File getThemeDir(TransitionUtil.Type type, VideoLayout.Orientation orientation) {
        String themeId = TransitionUtil.getThemeId(type);
        if (themeId == null) {
            return null;
        }
        File themes = new File(VideoshopApp.storage.dataDir, "themes");
        return new File(new File(themes, themeId), orientation.name().toLowerCase(Locale.US));
    }

    /**
     * Whether the type can be drawn for the orientation: always for a built-in type, otherwise
     * when its pack folder holds files.
     */
    public static boolean isDownloaded(TransitionUtil.Type type, VideoLayout.Orientation orientation) {
        File dir = getThemeDir(type, orientation);
        if (dir == null) {
            return true;
        }
        String[] files = dir.list();
        return files != null && files.length > 0;
    }

    /**
     * Gets the pack of the type's theme for the orientation and emits its folder. A pack already
     * on the device is emitted at once unless {@code force} asks for a fresh copy. Anything that
     * has to come from the theme server ends in onError with an IOException, as when the server
     * cannot be reached.
     */
    public static Observable<String> download(final TransitionUtil.Type type, final VideoLayout.Orientation orientation,
                                              final boolean force) {
        return Observable.create(callback -> {
            File dir = getThemeDir(type, orientation);
            if (dir == null) {
                throw new IllegalArgumentException(type + " is built in and has no theme pack");
            }
            if (!force && isDownloaded(type, orientation)) {
                callback.onSuccess(dir.getAbsolutePath());
                return;
            }
            throw new IOException("The theme server is not reachable: cannot download "
                    + TransitionUtil.getThemeId(type) + " (" + orientation + ")");
        });
    }
}
