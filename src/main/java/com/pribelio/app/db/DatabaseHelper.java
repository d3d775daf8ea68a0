/*
 * Opens the app's SQLite database "main.db" through OrmLite as a process-wide singleton and hands
 * out lazily created DAOs for each entity. A fresh install builds every table in onCreate, while
 * an older file is brought up to DATABASE_VERSION by DbMigration from onUpgrade. Each DAO accessor
 * is synchronized and caches its DAO in a field; close() clears those fields, so the next accessor
 * call builds a new DAO.
 */
package com.pribelio.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.entity.AudioData;
import com.pribelio.app.entity.SubtitleData;
import com.pribelio.app.entity.SubtitleDataLastUse;
import com.pribelio.app.entity.VideoClip;
import com.pribelio.app.entity.VideoFrame;
import com.pribelio.app.entity.VideoProject;
import com.pribelio.app.models.data.db.VideoProjectInfo;

import java.sql.SQLException;

import unnamed.DaoProvider;
import unnamed.ErrorReporter;
import unnamed.Logger;
import unnamed.VideoProjectDao;
import unnamed.VideoProjectInfoDao;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper implements DaoProvider {
  /**
   * Raising this number makes SQLite call onUpgrade with the stored and new versions, so each bump
   * needs a matching step in DbMigration.
   */
  private static final int DATABASE_VERSION = 6;
  private static final String DATABASE_NAME = "main.db";

  /**
   * Volatile so the double-checked locking in getInstance never hands another thread a partly
   * built helper.
   */
  private static volatile DatabaseHelper sInstance;
  private Dao<VideoClip, Integer> videoClipDao;
  private Dao<VideoFrame, Integer> videoFrameDao;
  private VideoProjectDao videoProjectDao;
  private Dao<SubtitleData, Integer> subtitleDao;
  private Dao<SubtitleDataLastUse, Integer> subtitleDaoLastUse;
  private Dao<AudioData, Integer> audioDao;
  private VideoProjectInfoDao videoProjectInfoDao;

  /**
   * Builds the DAO on first call with OrmLite's object cache on, so later queries by id return the
   * same in-memory instances; synchronized so two threads cannot build it twice.
   */
  public synchronized Dao<AudioData, Integer> audioDao() throws SQLException {
    if (audioDao == null) {
      audioDao = getDao(AudioData.class);
      audioDao.setObjectCache(true);
    }
    return audioDao;
  }

  @Override
  public void close() {
    // Clearing the cached DAOs after closing means the accessors fetch fresh DAOs if the helper is
    // reopened.
    super.close();
    videoProjectDao = null;
    videoClipDao = null;
    videoFrameDao = null;
    subtitleDao = null;
    audioDao = null;
    videoProjectInfoDao = null;
    subtitleDaoLastUse = null;
  }

  @Override
  public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    try {
      Logger.debug("onCreate");
      // onCreate must build the full current schema, since migrations do not run on a fresh
      // install; any table added in DbMigration has to be added here too.
      TableUtils.createTable(connectionSource, VideoProject.class);
      TableUtils.createTable(connectionSource, VideoClip.class);
      TableUtils.createTable(connectionSource, VideoFrame.class);
      TableUtils.createTable(connectionSource, SubtitleData.class);
      TableUtils.createTable(connectionSource, AudioData.class);
      TableUtils.createTable(connectionSource, VideoProjectInfo.class);
      TableUtils.createTable(connectionSource, SubtitleDataLastUse.class);
    }
    catch (java.sql.SQLException e) {
      Logger.log(e);
      ErrorReporter.getInstance().report(e, DatabaseHelper.class.getSimpleName());
      // onCreate cannot throw a checked exception, so the failure is rethrown unchecked after
      // logging and reporting.
      throw new RuntimeException(e);
    }
  }

  @Override
  public synchronized VideoProjectInfoDao projectInfoDao() {
    // If construction fails, the error is logged and reported and null is returned; the field
    // stays null, so the next call tries again.
    if (videoProjectInfoDao == null) {
      try {
        videoProjectInfoDao = new VideoProjectInfoDao(this);
      }
      catch (java.sql.SQLException e) {
        Logger.log(e);
        ErrorReporter.getInstance().report(e, DatabaseHelper.class.getSimpleName());
      }
    }
    return videoProjectInfoDao;
  }

  public synchronized Dao<SubtitleData, Integer> textDao() throws SQLException {
    if (subtitleDao == null) {
      subtitleDao = getDao(SubtitleData.class);
      subtitleDao.setObjectCache(true);
    }
    return subtitleDao;
  }

  public synchronized Dao<SubtitleDataLastUse, Integer> textLastUseDao() throws SQLException {
    if (subtitleDaoLastUse == null) {
      subtitleDaoLastUse = getDao(SubtitleDataLastUse.class);
      subtitleDaoLastUse.setObjectCache(true);
    }
    return subtitleDaoLastUse;
  }

  public synchronized Dao<VideoClip, Integer> videoClipDao() throws SQLException {
    if (videoClipDao == null) {
      videoClipDao = getDao(VideoClip.class);
      videoClipDao.setObjectCache(true);
    }
    return videoClipDao;
  }

  public synchronized Dao<VideoFrame, Integer> videoFrameDao() throws SQLException {
    if (videoFrameDao == null) {
      videoFrameDao = getDao(VideoFrame.class);
      videoFrameDao.setObjectCache(true);
    }
    return videoFrameDao;
  }

  public synchronized VideoProjectDao videoProjectDao() throws SQLException {
    if (videoProjectDao == null) {
      videoProjectDao = new VideoProjectDao(this);
    }
    return videoProjectDao;
  }

  public static DatabaseHelper getInstance(Context context) {
    // Double-checked locking: the outer test skips the lock once the instance exists, and the
    // inner test stops two threads that both saw null from creating two helpers.
    if (sInstance == null) {
      synchronized (DatabaseHelper.class) {
        if (sInstance == null) {
          sInstance = new DatabaseHelper(context);
        }
      }
    }
    return sInstance;
  }

  private DatabaseHelper(Context context) {
    // Uses the application context, so the long-lived singleton does not hold a reference to
    // whatever context the first caller passed.
    super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Deprecated
  public static DatabaseHelper getInstance() {
    return getInstance(VideoshopApp.getInstance());
  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int fromVersion, int toVersion) {
    // Delegates to DbMigration; when onUpgrade returns normally, SQLite records toVersion even if
    // a migration step only logged its failure.
    DbMigration.migrate(this, connectionSource, fromVersion, toVersion);
  }
}
