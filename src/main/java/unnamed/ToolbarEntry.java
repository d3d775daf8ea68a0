package unnamed;

/**
 * One tool in the user's toolbar setup: the tool and whether it is switched on. The Settings
 * screen edits these; the edit screen shows a button for each entry that is on.
 */
public class ToolbarEntry {
    private final ToolbarItem item;
    private boolean enabled;

    public ToolbarEntry(ToolbarItem item, boolean enabled) {
        this.item = item;
        this.enabled = enabled;
    }

    public ToolbarItem getItem() {
        return item;
    }

    /**
     * The preference key of the tool's switch.
     */
    public String getKey() {
        return item.getKey();
    }

    /**
     * True when the tool is shown in the toolbar.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
