package unnamed;

/**
 * A button of the edit screen's toolbar as EditToolbarAdapter shows it: the tool's label and icon,
 * and whether it can be used in the current edit mode.
 */
public class ToolbarButton {
    private final int labelRes;
    private final int iconRes;
    private final int id;
    private boolean enabled;

    /**
     * @param labelRes string resource of the label
     * @param iconRes  drawable resource of the icon
     * @param id       the tool's {@link ToolbarItem#getId()}
     * @param enabled  whether the button can be pressed
     */
    public ToolbarButton(int labelRes, int iconRes, int id, boolean enabled) {
        this.labelRes = labelRes;
        this.iconRes = iconRes;
        this.id = id;
        this.enabled = enabled;
    }

    /**
     * The label's string resource.
     */
    public int getLabel() {
        return labelRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * True when the button's tool is a Pro tool, which shows the PRO label.
     */
    public boolean isPro() {
        ToolbarItem item = ToolbarItem.fromId(id);
        return item != null && item.isLocked();
    }
}
