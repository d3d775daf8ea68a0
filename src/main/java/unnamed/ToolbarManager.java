package unnamed;

import android.text.TextUtils;

import com.pribelio.app.AppContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's toolbar setup: the order of the tools and which of them are switched on. The order
 * is kept in the settings as a comma-separated list of tool keys; each tool's switch is the
 * settings preference under its key (on unless switched off).
 */
public class ToolbarManager {
    private static final String SEPARATOR = ",";

    private final AppContext appContext;

    public ToolbarManager(AppContext appContext) {
        this.appContext = appContext;
    }

    /**
     * One entry for every tool, in the saved order. Keys that name no tool are skipped, and tools
     * missing from the saved order (all of them before the first save) follow in their default
     * order.
     */
    public List<ToolbarEntry> getEntries() {
        Set<ToolbarItem> ordered = new LinkedHashSet<>();
        String order = appContext.getToolbarOrder();
        if (!TextUtils.isEmpty(order)) {
            for (String key : order.split(SEPARATOR)) {
                ToolbarItem item = ToolbarItem.fromKey(key.trim());
                if (item != null) {
                    ordered.add(item);
                }
            }
        }
        for (ToolbarItem item : ToolbarItem.values()) {
            ordered.add(item);
        }

        List<ToolbarEntry> entries = new ArrayList<>(ordered.size());
        for (ToolbarItem item : ordered) {
            entries.add(new ToolbarEntry(item, appContext.getPreference(item.getKey())));
        }
        return entries;
    }

    /**
     * Saves the order of the given entries. Their switches are not written here.
     */
    public void save(List<ToolbarEntry> entries) {
        List<String> keys = new ArrayList<>(entries.size());
        for (ToolbarEntry entry : entries) {
            keys.add(entry.getKey());
        }
        appContext.setToolbarOrder(TextUtils.join(SEPARATOR, keys));
    }
}
