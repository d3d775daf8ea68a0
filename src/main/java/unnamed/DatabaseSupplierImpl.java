package unnamed;

final class DatabaseSupplierImpl implements Database.DatabaseSupplier {

  private final DatabaseHelper2 databaseHelper;

  /**
   * Private constructor. Use create.
   */
  private DatabaseSupplierImpl(DatabaseHelper2 databaseHelper) {
    this.databaseHelper = databaseHelper;
  }

  public static Database.DatabaseSupplier create(DatabaseHelper2 databaseHelper) {
    return new DatabaseSupplierImpl(databaseHelper);
  }

  /**
   * Every get calls getWritableDatabase again, and the result is returned as a plain Object.
   */
  @Override
  public Object get() {
    return databaseHelper.getWritableDatabase();
  }
}
