package unnamed;

import com.facebook.internal.AttributionIdentifiers;

import java.util.ArrayList;
import java.util.List;

/**
 * The events of one MultimapKey that wait to be flushed, with the device identifiers they are to
 * be sent with. Holds at most MAX_EVENTS; events past that are dropped.
 */
class AppEventStats {
    static final int MAX_EVENTS = 1000;

    private final AttributionIdentifiers attributionIdentifiers;
    private final String anonymousAppDeviceId;
    private final List<MultimapValue> events = new ArrayList<>();

    AppEventStats(AttributionIdentifiers attributionIdentifiers, String anonymousAppDeviceId) {
        this.attributionIdentifiers = attributionIdentifiers;
        this.anonymousAppDeviceId = anonymousAppDeviceId;
    }

    synchronized void addEvent(MultimapValue event) {
        if (events.size() < MAX_EVENTS) {
            events.add(event);
        }
    }

    synchronized int getEventCount() {
        return events.size();
    }

    /**
     * Returns the waiting events and empties this holder.
     */
    synchronized List<MultimapValue> takeEvents() {
        List<MultimapValue> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }
}
