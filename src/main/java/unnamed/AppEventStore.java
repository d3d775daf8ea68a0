/*
 * Groups events by key, keeping one AppEventStats per key in a map and adding up their counts on
 * request. Both add methods go through getOrCreateStats, which builds the stats for a new key from
 * the application context's attribution identifiers and anonymous id. Every public method is
 * synchronized on the store, so adds and reads never interleave.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;

class AppEventStore {
	private final HashMap<MultimapKey, AppEventStats> statsByKey = new HashMap<>();
	
	public AppEventStore() {}
	
	private synchronized AppEventStats getOrCreateStats(MultimapKey key) {
		AppEventStats stats = statsByKey.get(key);
		if (stats == null) {
			Context context = com.facebook.FacebookSdk.getApplicationContext();
			stats = new AppEventStats(com.facebook.internal.AttributionIdentifiers.getAttributionIdentifiers(context), EventLogger.getAnonymousId(context));
		}
		// This runs on every call, even for a key already in the map, where it just puts the same
		// object back.
		statsByKey.put(key, stats);
		return stats;
	}
	
	public synchronized void addBatch(SerializableMultimap batch) {
		// A null batch is ignored instead of failing.
		if (batch == null) {
			return;
		}
		for (MultimapKey key : batch.keys()) {
			AppEventStats stats = getOrCreateStats(key);
			for (MultimapValue event : batch.get(key)) {
				stats.addEvent(event);
			}
		}
	}
	
	public synchronized void addEvent(MultimapKey key, MultimapValue event) {
		AppEventStats stats = getOrCreateStats(key);
		stats.addEvent(event);
	}
	
	public synchronized int getEventCount() {
		int count = 0;
		for (AppEventStats stats : statsByKey.values()) {
			count += stats.getEventCount();
		}
		return count;
	}
	
	public synchronized AppEventStats getStats(MultimapKey key) {
		return statsByKey.get(key);
	}
	
	/**
	 * HashMap.keySet returns the map's own view rather than a copy, so keys added later appear in
	 * it.
	 */
	public synchronized Set<MultimapKey> getKeys() {
		return statsByKey.keySet();
	}
}
