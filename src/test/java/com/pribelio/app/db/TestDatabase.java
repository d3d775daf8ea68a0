package com.pribelio.app.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.pribelio.app.VideoProjectScope;

import java.lang.reflect.Field;

import unnamed.ProjectManager;

/**
 * Clears what one test leaves in process-wide state: the database singleton, ORMLite's static object
 * cache (its entities would point at the closed database), the active project and the undo history.
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    public static void reset() throws Exception {
        DatabaseHelper.getInstance().close();
        Field instance = DatabaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        BaseDaoImpl.clearAllInternalObjectCaches();
        VideoProjectScope.getInstance().clearActiveProject();
        ProjectManager.release();
    }
}
