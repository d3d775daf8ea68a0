package unnamed;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import com.f2bmp4.videoeditor.R;
import com.pribelio.app.AppContext;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.ui.dialog.DialogHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small device helpers: unit conversion, storage and network state, content paths, the app
 * version, and the Pro / feature prompts that stand before the paid tools.
 *
 * <p>The prompts never unlock anything: a user who already has Pro goes on at once; anyone else sees
 * the prompt and the caller's listener is told which choice was made.
 */
public final class DensityUtil {

    private static final long BYTES_PER_MB = 1024L * 1024L;

    private DensityUtil() {
    }

    // ---- units ----

    /** Density-independent pixels to whole pixels, rounded. */
    public static int dpToPx(float dp) {
        return Math.round(dpToPxFloat(dp));
    }

    public static float dpToPxFloat(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /** Scale-independent pixels (text sizes) to pixels. */
    public static float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Lays the text view's current text out with its paint and line spacing at its measured width
     * (less padding), so callers can count the lines it wraps to.
     */
    public static Layout createLayout(TextView textView, Layout.Alignment alignment) {
        CharSequence text = textView.getText();
        TextPaint paint = textView.getPaint();
        int width = textView.getMeasuredWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        if (width <= 0) {
            width = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
        }
        width = Math.max(1, width);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setAlignment(alignment)
                    .setLineSpacing(textView.getLineSpacingExtra(), textView.getLineSpacingMultiplier())
                    .setIncludePad(textView.getIncludeFontPadding())
                    .build();
        }
        return new StaticLayout(text, paint, width, alignment, textView.getLineSpacingMultiplier(),
                textView.getLineSpacingExtra(), textView.getIncludeFontPadding());
    }

    // ---- storage ----

    /** Free space in whole megabytes on the storage that holds the projects' media. */
    public static long getFreeSpaceMb() {
        File dir;
        if (VideoshopApp.storage != null) {
            dir = new File(VideoshopApp.storage.mediaDir);
        } else {
            dir = VideoshopApp.getInstance().getFilesDir();
        }
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            return 0;
        }
        try {
            StatFs stat = new StatFs(dir.getAbsolutePath());
            return stat.getAvailableBytes() / BYTES_PER_MB;
        } catch (IllegalArgumentException e) {
            Logger.warnException(e);
            return dir.getUsableSpace() / BYTES_PER_MB;
        }
    }

    /**
     * The file path behind a shared {@code uri}: the file itself for file: URIs, the media store's
     * data column for content: URIs. Null when no path can be found.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String path = queryString(context, uri, MediaStore.MediaColumns.DATA);
            if (path != null && new File(path).canRead()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Like {@link #getPath(Context, Uri)}; a content URI without a readable path is copied into the
     * project's video folder and the copy's path is returned.
     */
    public static String getPath(Context context, Uri uri, int projectId) {
        String path = getPath(context, uri);
        if (path != null || uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return path;
        }
        String name = queryString(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null || name.isEmpty()) {
            name = "shared_" + FileUtils.getTimestamp() + ".mp4";
        }
        File dir = new File(FileUtils.getVideoPath(projectId));
        dir.mkdirs();
        File target = FileUtils.createUniqueFile(dir, name);
        if (target == null) {
            return null;
        }
        FileUtils.copyUriToFile(context, uri, target.getAbsolutePath());
        if (target.length() == 0) {
            target.delete();
            return null;
        }
        return target.getAbsolutePath();
    }

    private static String queryString(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // Providers that don't know the column throw instead of leaving it out.
            Logger.warnException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // ---- device ----

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The app's version name from its package info; empty when it can't be read. */
    public static String getVersionName() {
        Context context = VideoshopApp.getInstance();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warnException(e);
            return "";
        }
    }

    /** True when the device's GPU offers OpenGL ES 2.0 or later, which the video textures need. */
    public static boolean isHardwareSupported() {
        ActivityManager manager = (ActivityManager) VideoshopApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        ConfigurationInfo info = manager.getDeviceConfigurationInfo();
        return info != null && info.reqGlEsVersion >= 0x20000;
    }

    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Pro / feature prompts ----

    /**
     * The prompt before a Pro tool of the edit toolbar. With Pro the tool runs
     * ({@link DialogHelper.ActionListener#onProceed()}). Otherwise the prompt offers going Pro and,
     * when {@code isNeedUnlock}, unlocking this use by watching an ad
     * ({@link DialogHelper.ActionListener#onAlternative()}).
     */
    public static void showProPrompt(Context context, AppContext appContext, PromoSource source,
                                     DialogHelper.ActionListener listener, boolean isNeedUnlock) {
        if (ProChecker.isPro(appContext)) {
            listener.onProceed();
            return;
        }
        Logger.event("Pro prompt: %s", source);
        DialogHelper.showPrompt(context, R.string.pro_prompt_title, R.string.pro_prompt_message,
                isNeedUnlock ? R.string.pro_prompt_watch_ad : 0, 0, listener);
    }

    /**
     * The access check before a paid tool is applied. With Pro, or when the caller has already
     * checked ({@code skipCheck}), the tool goes on. Otherwise the prompt offers going Pro or more
     * unlock options.
     */
    public static void checkAccess(Context context, AppContext appContext, ProFeature feature,
                                   DialogHelper.ActionListener listener, boolean skipCheck) {
        if (skipCheck || ProChecker.isPro(appContext)) {
            listener.onProceed();
            return;
        }
        Logger.event("Access prompt: %s", feature);
        DialogHelper.showPrompt(context, R.string.pro_prompt_title, R.string.pro_prompt_message,
                R.string.pro_prompt_more_options, 0, listener);
    }

    /**
     * The prompt for a paid feature of an editor (such as text motion). With Pro the feature is
     * applied. Otherwise the prompt offers going Pro and, when {@code showApply}, applying it anyway.
     */
    public static void showFeatureDialog(Context context, AppContext appContext, FeatureType feature,
                                         DialogHelper.ActionListener listener, boolean showApply) {
        if (ProChecker.isPro(appContext)) {
            listener.onProceed();
            return;
        }
        Logger.event("Feature prompt: %s", feature);
        DialogHelper.showPrompt(context, R.string.pro_prompt_title, R.string.pro_feature_message,
                0, showApply ? R.string.pro_prompt_apply : 0, listener);
    }

    /**
     * The prompt for a Pro export feature (GIF). With Pro the export goes on. Otherwise the prompt
     * offers the Pro screen and, when {@code showPurchase}, buying at once
     * ({@link DialogHelper.ActionListener#onAlternative()}).
     */
    public static void showProFeatureDialog(Context context, AppContext appContext, ProFeature feature,
                                            DialogHelper.ActionListener listener, boolean showPurchase) {
        if (ProChecker.isPro(appContext)) {
            listener.onProceed();
            return;
        }
        Logger.event("Pro feature prompt: %s", feature);
        DialogHelper.showPrompt(context, R.string.pro_prompt_title, R.string.pro_feature_message,
                showPurchase ? R.string.pro_prompt_buy : 0, 0, listener);
    }
}
