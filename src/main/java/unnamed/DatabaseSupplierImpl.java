/*
 * Supplies a database handle on demand: create wraps a SQLiteOpenHelper, and each get call asks
 * that helper for its writable database, returned as a plain Object.
 */
package unnamed;

import android.database.sqlite.SQLiteOpenHelper;

final class DatabaseSupplierImpl implements Database.DatabaseSupplier {

  private final SQLiteOpenHelper databaseHelper;

  private DatabaseSupplierImpl(SQLiteOpenHelper databaseHelper) {
    this.databaseHelper = databaseHelper;
  }

  public static Database.DatabaseSupplier create(SQLiteOpenHelper databaseHelper) {
    return new DatabaseSupplierImpl(databaseHelper);
  }

  @Override
  public Object get() {
    return databaseHelper.getWritableDatabase();
  }
}
