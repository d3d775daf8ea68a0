package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps logged app events in an AppEventStore, grouped by access token and application id, until
 * they are flushed. This build has no Graph API sender, so a flush writes the events to a file in
 * the app's files folder; initialize reads that file back into the store at the next start.
 */
class EventLoggerImpl {
    static final String ACTIVATE_APP_EVENT = "fb_mobile_activate_app";

    private static final String PERSISTED_EVENTS_FILE = "AppEventsLogger.persistedevents";
    private static final String PREFERENCES_NAME = "unnamed.EventLogger";
    private static final String ANONYMOUS_ID_KEY = "anonymousAppDeviceGUID";
    /** With AUTO flushing, a logEvent that brings the stored count to this flushes everything. */
    private static final int AUTO_FLUSH_EVENT_COUNT = 100;
    private static final EventLogger.FlushMode FLUSH_BEHAVIOR = EventLogger.FlushMode.AUTO;

    /** Every static field and the persisted file are guarded by this store's lock. */
    private static final AppEventStore store = new AppEventStore();
    private static String userId;
    private static String anonymousId;

    private final MultimapKey key;

    /**
     * A null applicationId means the SDK's application id; a null token logs without one.
     */
    EventLoggerImpl(Context context, String applicationId, AccessToken accessToken) {
        String appId = applicationId != null ? applicationId : FacebookSdk.getApplicationId();
        key = new MultimapKey(accessToken == null ? null : accessToken.getToken(), appId);
    }

    /**
     * Initializes the SDK state, runs the feature checks and puts back the events that earlier
     * flushes left on disk.
     */
    static void initialize(Application application, String applicationId) {
        FacebookSdk.sdkInitialize(application, applicationId);
        FacebookFeatureInitializer.initFeatures();
        synchronized (store) {
            store.addBatch(readAndClearPersistedEvents(application));
        }
    }

    /**
     * Logs the app-activation event for the given application id.
     */
    static void activateApp(Context context, String applicationId) {
        new EventLoggerImpl(context, applicationId, null).logEvent(ACTIVATE_APP_EVENT, null);
    }

    /**
     * A random id made on the first call and kept in the app's preferences, so it stays the same
     * across starts.
     */
    static String getAnonymousId(Context context) {
        synchronized (store) {
            if (anonymousId == null) {
                SharedPreferences preferences =
                        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                anonymousId = preferences.getString(ANONYMOUS_ID_KEY, null);
                if (anonymousId == null) {
                    anonymousId = UUID.randomUUID().toString();
                    preferences.edit().putString(ANONYMOUS_ID_KEY, anonymousId).apply();
                }
            }
            return anonymousId;
        }
    }

    /**
     * Events logged from now on carry this user id; null clears it.
     */
    static void setUserId(String id) {
        synchronized (store) {
            userId = id;
        }
    }

    static EventLogger.FlushMode getFlushBehavior() {
        return FLUSH_BEHAVIOR;
    }

    /**
     * Flushes the events of every key.
     */
    static void flushAll() {
        synchronized (store) {
            flushKeys(new ArrayList<>(store.getKeys()));
        }
    }

    /**
     * Flushes the events of this logger's key only.
     */
    void flush() {
        List<MultimapKey> keys = new ArrayList<>();
        keys.add(key);
        synchronized (store) {
            flushKeys(keys);
        }
    }

    void logEvent(String eventName, Bundle params) {
        synchronized (store) {
            store.addEvent(key, new MultimapValue(eventName, params, userId));
            if (FLUSH_BEHAVIOR == EventLogger.FlushMode.AUTO
                    && store.getEventCount() >= AUTO_FLUSH_EVENT_COUNT) {
                flushAll();
            }
        }
    }

    /**
     * Takes the waiting events of the keys out of the store and adds them to the persisted file.
     * Called with the store's lock held.
     */
    private static void flushKeys(List<MultimapKey> keys) {
        SerializableMultimap batch = new SerializableMultimap();
        boolean empty = true;
        for (MultimapKey flushedKey : keys) {
            AppEventStats stats = store.getStats(flushedKey);
            if (stats == null) {
                continue;
            }
            List<MultimapValue> events = stats.takeEvents();
            if (!events.isEmpty()) {
                batch.put(flushedKey, events);
                empty = false;
            }
        }
        if (empty) {
            return;
        }
        Context context = FacebookSdk.getApplicationContext();
        SerializableMultimap persisted = readAndClearPersistedEvents(context);
        if (persisted == null) {
            persisted = batch;
        } else {
            for (MultimapKey batchKey : batch.keys()) {
                persisted.put(batchKey, batch.get(batchKey));
            }
        }
        writePersistedEvents(context, persisted);
    }

    /**
     * Reads the persisted events and deletes the file. Returns null when there is no file or it
     * cannot be read.
     */
    private static SerializableMultimap readAndClearPersistedEvents(Context context) {
        File file = new File(context.getFilesDir(), PERSISTED_EVENTS_FILE);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (SerializableMultimap) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        } finally {
            file.delete();
        }
    }

    /**
     * Writes the events; on failure they are lost, as an unsent batch would be.
     */
    private static void writePersistedEvents(Context context, SerializableMultimap events) {
        File file = new File(context.getFilesDir(), PERSISTED_EVENTS_FILE);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(events);
        } catch (IOException e) {
            file.delete();
        }
    }
}
