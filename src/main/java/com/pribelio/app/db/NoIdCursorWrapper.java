/*
 * Wraps a cursor whose key column is not named "_id" and reports that column when "_id" is
 * requested, which lets code that looks up "_id" read a table keyed by another column. Real
 * columns still resolve first.
 */
package com.pribelio.app.db;

import android.database.Cursor;
import android.database.CursorWrapper;

public class NoIdCursorWrapper extends CursorWrapper {

  private int idColumnIndex;

  public NoIdCursorWrapper(Cursor cursor, int idColumnIndex) {
    super(cursor);
    this.idColumnIndex = idColumnIndex;
  }

  public NoIdCursorWrapper(Cursor cursor, String idColumnName) {
    super(cursor);
    this.idColumnIndex = cursor.getColumnIndex(idColumnName);
  }

  @Override
  public int getColumnIndex(String columnName) {
    int index = super.getColumnIndex(columnName);
    // The alias applies only when the wrapped cursor has no real "_id" column; if idColumnIndex is
    // itself -1, the lookup still fails with -1.
    if (index < 0 && "_id".equals(columnName)) {
      return idColumnIndex;
    }
    return index;
  }

  @Override
  public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
    int index = getColumnIndex(columnName);
    if (index >= 0) {
      return index;
    }

    // Falls back to the wrapped cursor only when neither a real column nor the alias matched, so
    // its usual IllegalArgumentException is thrown.
    return super.getColumnIndexOrThrow(columnName);
  }
}
