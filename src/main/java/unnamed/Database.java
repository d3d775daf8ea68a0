package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Small pieces for work on an SQLiteDatabase: suppliers run for a value or an effect, and row
 * mappers that turn cursor rows into values.
 */
final class Database {

    /** Gives a value each time get is called. */
    interface DatabaseSupplier {
        Object get();
    }

    /** Turns the current row of a cursor into a value. */
    interface RowMapper {
        Object apply(Object cursor);
    }

    private Database() {
    }

    /**
     * Begins a transaction on the database; the caller ends it. Returns null, as the supplier
     * that calls this is run for its effect.
     */
    static Object produce(SQLiteDatabase database) {
        database.beginTransaction();
        return null;
    }

    /**
     * The cursor's current row as a new map: each key of columnMap maps to the value of the column
     * that columnMap names for it (null, Long, Double, String or byte[]). A column the cursor
     * lacks throws IllegalArgumentException.
     */
    static Object mapRow(Map<?, ?> columnMap, Cursor cursor) {
        Map<Object, Object> row = new HashMap<>();
        for (Map.Entry<?, ?> entry : columnMap.entrySet()) {
            int index = cursor.getColumnIndexOrThrow(String.valueOf(entry.getValue()));
            row.put(entry.getKey(), readColumn(cursor, index));
        }
        return row;
    }

    private static Object readColumn(Cursor cursor, int index) {
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_NULL:
                return null;
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            default:
                return cursor.getString(index);
        }
    }
}
