package unnamed;

import com.f2bmp4.videoeditor.R;

/**
 * The tools of the edit screen's toolbar. The declaration order is the default order of the
 * toolbar; the user can reorder and hide tools in Settings (see {@link ToolbarManager}).
 * <p>
 * The id indexes the per-mode enable masks of EditVideoPresenter, so ids run from 0 to
 * values().length - 1 and must not change. The key names the tool's on/off switch in
 * {@link com.pribelio.app.AppContext#getPreference(String)} and its place in the saved order.
 */
public enum ToolbarItem {
    TRIM(2, "toolbar_trim", R.string.edit_toolbar_item_trim, R.drawable.toolbar_trim_btn, false),
    SPEED(6, "toolbar_speed", R.string.edit_toolbar_item_speed, R.drawable.toolbar_speed_btn, false),
    TEXT(1, "toolbar_text", R.string.edit_toolbar_item_text, R.drawable.toolbar_text_btn, false),
    SOUND(3, "toolbar_sound", R.string.edit_toolbar_item_sound, R.drawable.toolbar_sound_btn, false),
    VOICE(7, "toolbar_voice", R.string.edit_toolbar_item_voice, R.drawable.toolbar_voice_btn, true),
    TRANSITIONS(5, "toolbar_transitions", R.string.edit_toolbar_item_transitions, R.drawable.toolbar_transitions_btn, false),
    RESIZE(4, "toolbar_resize", R.string.edit_toolbar_item_resize, R.drawable.toolbar_resize_btn, false),
    ROTATE(0, "toolbar_rotate", R.string.edit_toolbar_item_rotate, R.drawable.toolbar_rotate_btn, false),
    FLIP(10, "toolbar_flip", R.string.edit_toolbar_item_flip, R.drawable.toolbar_flip_btn, true),
    REVERSE(8, "toolbar_reverse", R.string.edit_toolbar_item_reverse, R.drawable.toolbar_reverse_btn, true),
    TILT_SHIFT(11, "toolbar_tilt_shift", R.string.edit_toolbar_item_tiltshift, R.drawable.toolbar_tilt_shift_btn, true),
    DISPLAY(12, "toolbar_display", R.string.edit_toolbar_item_display, R.drawable.toolbar_display_btn, false),
    COPY(9, "toolbar_copy", R.string.edit_toolbar_item_copy, R.drawable.toolbar_copy_btn, false);

    private final int id;
    private final String key;
    private final int labelRes;
    private final int iconRes;
    private final boolean locked;

    ToolbarItem(int id, String key, int labelRes, int iconRes, boolean locked) {
        this.id = id;
        this.key = key;
        this.labelRes = labelRes;
        this.iconRes = iconRes;
        this.locked = locked;
    }

    /**
     * Index into the presenter's enable masks.
     */
    public int getId() {
        return id;
    }

    /**
     * Preference key of the tool's Settings switch.
     */
    public String getKey() {
        return key;
    }

    public int getLabelRes() {
        return labelRes;
    }

    /**
     * The toolbar icon; EditVideoPresenter also tells the tools apart by it.
     */
    public int getIconRes() {
        return iconRes;
    }

    /**
     * True for the Pro tools (flip, reverse, voice-over, tilt-shift): their buttons carry the PRO
     * label and their use goes through a Pro prompt or access check.
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * The tool with the given id, or null when there is none.
     */
    public static ToolbarItem fromId(int id) {
        for (ToolbarItem item : values()) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * The tool with the given preference key, or null when there is none.
     */
    public static ToolbarItem fromKey(String key) {
        for (ToolbarItem item : values()) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }
}
