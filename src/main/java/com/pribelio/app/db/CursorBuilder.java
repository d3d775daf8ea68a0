/*
 * Creates cursors and loaders over the app database: one wraps a cursor so its "id" column answers
 * lookups for "_id", the other binds a prepared project query to the shared helper's project DAO
 * under the application context.
 */
package com.pribelio.app.db;

import android.database.Cursor;

import com.j256.ormlite.android.apptools.OrmLiteCursorLoader;
import com.j256.ormlite.stmt.PreparedQuery;
import com.pribelio.app.VideoshopApp;
import com.pribelio.app.entity.VideoProject;

public class CursorBuilder {

  public static Cursor getNoIdCursor(Cursor sourceCursor) {
    return new NoIdCursorWrapper(sourceCursor, sourceCursor.getColumnIndex("id"));
  }

  public static OrmLiteCursorLoader<VideoProject> projects(PreparedQuery<VideoProject> preparedQuery) throws Exception {
    return new OrmLiteCursorLoader<VideoProject>(VideoshopApp.getInstance(), DatabaseHelper.getInstance().videoProjectDao().getDao(),
                                                 preparedQuery);
  }
}
