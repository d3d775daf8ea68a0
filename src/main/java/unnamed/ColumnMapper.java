/*
 * Wraps a column map as a row mapper: apply casts its argument to an Android Cursor and delegates
 * to Database.mapRow, so any other argument type throws ClassCastException.
 */
package unnamed;

import android.database.Cursor;

import java.util.Map;

final class ColumnMapper implements Database.RowMapper {
    private final Map columnMap;

    private ColumnMapper(Map map) {
        this.columnMap = map;
    }

    @Override
    public Object apply(Object cursor) {
        return Database.mapRow(this.columnMap, (Cursor) cursor);
    }

    public static Database.RowMapper create(Map map) {
        return new ColumnMapper(map);
    }
}
