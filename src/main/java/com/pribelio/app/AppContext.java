package com.pribelio.app;

import android.content.SharedPreferences;

/**
 * The app's settings, kept in the "user_configs" preferences file that UserInfoBackupAgent backs
 * up.
 */
public class AppContext {
    static final String PREFS = "user_configs";

    private static final String KEY_PRO_UNLOCKED = "pro_unlocked";
    private static final String KEY_GIF_PROMPTS = "gif_prompts_shown";
    private static final String KEY_FIRST_CLIP_ADDED = "first_clip_added";
    private static final String KEY_SAVE_TO_GALLERY = "save_to_gallery";
    private static final String KEY_PENDING_SESSION = "pending_camera_session";
    private static final String KEY_TOOLBAR_ORDER = "toolbar_order";

    private final SharedPreferences preferences;

    public AppContext(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * True only after a purchase has unlocked the pro features.
     */
    public boolean isProUnlocked() {
        return preferences.getBoolean(KEY_PRO_UNLOCKED, false);
    }

    /**
     * Records the outcome of a completed Pro purchase (see ProUnlockerImpl and PromoActivity);
     * nothing else sets it.
     */
    public void setProUnlocked(boolean unlocked) {
        preferences.edit().putBoolean(KEY_PRO_UNLOCKED, unlocked).apply();
    }

    /**
     * Counts how often the GIF upgrade prompt was shown.
     */
    public void onGifPromptShown() {
        preferences.edit().putInt(KEY_GIF_PROMPTS, preferences.getInt(KEY_GIF_PROMPTS, 0) + 1).apply();
    }

    public boolean isFirstClipAdded() {
        return preferences.getBoolean(KEY_FIRST_CLIP_ADDED, false);
    }

    public void setFirstClipAdded(boolean added) {
        preferences.edit().putBoolean(KEY_FIRST_CLIP_ADDED, added).apply();
    }

    public boolean getSaveToGallery() {
        return preferences.getBoolean(KEY_SAVE_TO_GALLERY, false);
    }

    public void setSaveToGallery(boolean saveToGallery) {
        preferences.edit().putBoolean(KEY_SAVE_TO_GALLERY, saveToGallery).apply();
    }

    /**
     * True until the first camera session of this install has been logged.
     */
    public boolean hasPendingSession() {
        return preferences.getBoolean(KEY_PENDING_SESSION, true);
    }

    public void clearPendingSession() {
        preferences.edit().putBoolean(KEY_PENDING_SESSION, false).apply();
    }

    /**
     * Per-key switches such as the toolbar items; a key never set is on.
     */
    public boolean getPreference(String key) {
        return preferences.getBoolean(key, true);
    }

    public void setPreference(String key, boolean enabled) {
        preferences.edit().putBoolean(key, enabled).apply();
    }

    /**
     * The edit toolbar's tool keys in the user's order, comma-separated; null before the first
     * save (see ToolbarManager).
     */
    public String getToolbarOrder() {
        return preferences.getString(KEY_TOOLBAR_ORDER, null);
    }

    public void setToolbarOrder(String order) {
        preferences.edit().putString(KEY_TOOLBAR_ORDER, order).apply();
    }
}
