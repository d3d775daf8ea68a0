/*
 * Wraps an SQLiteDatabase so that Database.DatabaseSupplier callers can obtain it through
 * Database.produce.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

final class SqliteDatabaseSupplier implements Database.DatabaseSupplier {

  private final SQLiteDatabase database;

  private SqliteDatabaseSupplier(SQLiteDatabase database){

    this.database = database;
  }

  public static Database.DatabaseSupplier of(SQLiteDatabase database){
    return new SqliteDatabaseSupplier(database);
  }


  /**
   * Calls Database.produce again on each get.
   */
  @Override
  public Object get() {
    return Database.produce(database);
  }
}
