package com.pribelio.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.pribelio.app.db.DatabaseHelper;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.ui.player.VideoPlayerView;

import java.sql.SQLException;

import unnamed.ErrorReporter;
import unnamed.Logger;

/**
 * The project being edited, shared by the editor and its sub-screens. The project's id is also kept in
 * the preferences, so after the process restarts (or after {@link #clearActiveProject()}) the project
 * is read again from the database. Also holds the audio track selected for trimming and the editor's player.
 */
public final class VideoProjectScope {

    static final String PREFS = "video_project_scope";
    static final String KEY_ACTIVE_PROJECT_ID = "active_project_id";

    private static volatile VideoProjectScope instance;

    private VideoProject activeProject;
    private int activeProjectId = -1;
    private AudioData selectedAudio;
    private final PlayerHolder playerHolder = new PlayerHolder();

    private VideoProjectScope() {
    }

    public static VideoProjectScope getInstance() {
        if (instance == null) {
            synchronized (VideoProjectScope.class) {
                if (instance == null) {
                    instance = new VideoProjectScope();
                }
            }
        }
        return instance;
    }

    /** Makes {@code project} the active one and remembers its id. */
    public synchronized void setActiveProject(Context context, VideoProject project) {
        activeProject = project;
        activeProjectId = project != null ? project.getId() : -1;
        SharedPreferences.Editor editor = prefs(context).edit();
        if (project != null) {
            editor.putInt(KEY_ACTIVE_PROJECT_ID, activeProjectId);
        } else {
            editor.remove(KEY_ACTIVE_PROJECT_ID);
        }
        editor.apply();
    }

    /**
     * The active project; read from the database by the remembered id when it isn't held.
     * Null when there is none, or it no longer exists.
     */
    public synchronized VideoProject getActiveProject(Context context) {
        if (activeProject == null) {
            int id = activeProjectId;
            if (id < 0 && context != null) {
                id = prefs(context).getInt(KEY_ACTIVE_PROJECT_ID, -1);
            }
            if (id >= 0) {
                activeProject = load(context, id);
                activeProjectId = id;
            }
        }
        return activeProject;
    }

    /** The project with {@code projectId}: the held one if it has that id, else read from the database and made active. */
    public synchronized VideoProject getActiveProject(int projectId) {
        if (activeProject != null && activeProject.getId() == projectId) {
            return activeProject;
        }
        VideoProject project = load(null, projectId);
        if (project != null) {
            activeProject = project;
            activeProjectId = projectId;
        }
        return project;
    }

    /** Whether a project has been made active (and not replaced by none). */
    public synchronized boolean hasActiveProject() {
        return activeProject != null || activeProjectId >= 0;
    }

    /** Drops the held project object (the id stays), so the next read gets it fresh from the database. */
    public synchronized void clearActiveProject() {
        activeProject = null;
    }

    public synchronized void setSelectedAudio(AudioData audio) {
        selectedAudio = audio;
    }

    /** The audio track last selected in the editor, or null. */
    public synchronized AudioData getActiveAudio() {
        return selectedAudio;
    }

    /** Where the editor publishes its current player. */
    public PlayerHolder getPlayerHolder() {
        return playerHolder;
    }

    /**
     * The editor's current player; replaced each time the editor builds a new one.
     */
    public static final class PlayerHolder {
        private VideoPlayerView player;

        public synchronized void setPlayer(VideoPlayerView player) {
            this.player = player;
        }
    }

    private static VideoProject load(Context context, int projectId) {
        try {
            DatabaseHelper helper = context != null ? DatabaseHelper.getInstance(context) : DatabaseHelper.getInstance();
            return helper.videoProjectDao().getDao().queryForId(projectId);
        } catch (SQLException e) {
            Logger.error(e);
            ErrorReporter.getInstance().report(e, VideoProjectScope.class.getSimpleName());
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

}
