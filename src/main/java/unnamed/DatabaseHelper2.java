package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the database that DatabaseSupplierImpl hands out. An SQLiteOpenHelper subclass satisfies
 * it with its own getWritableDatabase.
 */
interface DatabaseHelper2 {
    SQLiteDatabase getWritableDatabase();
}
