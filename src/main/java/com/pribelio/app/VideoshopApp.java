package com.pribelio.app;

import android.app.Application;
import android.content.Context;

import com.pribelio.app.db.DatabaseHelper;

import java.io.File;

import unnamed.EventLogger;

/**
 * The application: holds the storage folders, the settings and the database helper that the rest
 * of the code reaches through the static accessors.
 */
public class VideoshopApp extends Application {

    /**
     * Set in onCreate, before anything reads FileUtils' paths.
     */
    public static Storage storage;

    private static VideoshopApp instance;
    private AppContext appContext;

    /**
     * The folders that FileUtils builds its paths on.
     */
    public static class Storage {
        public final String dataDir;
        public final String mediaDir;

        Storage(File dataDir, File mediaDir) {
            this.dataDir = dataDir.getAbsolutePath();
            this.mediaDir = mediaDir.getAbsolutePath();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        File mediaDir = getExternalFilesDir(null);
        storage = new Storage(getFilesDir(), mediaDir != null ? mediaDir : new File(getFilesDir(), "media"));
        appContext = new AppContext(getSharedPreferences(AppContext.PREFS, MODE_PRIVATE));
        DatabaseHelper.getInstance(this);
        EventLogger.initialize(this, null);
        EventLogger.activateApp(this, null);
    }

    public static VideoshopApp getInstance() {
        return instance;
    }

    public static VideoshopApp from(Context context) {
        return (VideoshopApp) context.getApplicationContext();
    }

    public AppContext getAppContext() {
        return appContext;
    }
}
