package unnamed;

/**
 * A row of the style screen's filter list: the filter, how it is shown and the strength the user
 * gave it (0 to 1; -1 for a filter without strength, such as {@link FilterType#NORMAL}).
 */
public class VideoFilterItem {

    private final FilterType filterType;
    private final String name;
    private final int iconResId;
    private final boolean pro;
    private float strength;

    public VideoFilterItem(FilterType filterType, String name, int iconResId, boolean pro, float strength) {
        this.filterType = filterType;
        this.name = name;
        this.iconResId = iconResId;
        this.pro = pro;
        this.strength = strength;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public String getName() {
        return name;
    }

    public int getIconResId() {
        return iconResId;
    }

    public boolean isPro() {
        return pro;
    }

    public float getStrength() {
        return strength;
    }

    /** Whether the strength can be tuned (false for a filter without strength). */
    public boolean hasStrength() {
        return strength != -1.0F;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }
}
