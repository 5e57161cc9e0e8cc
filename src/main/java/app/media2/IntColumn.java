/*
 * Holds an integer column value for entity rows: it reads a cursor's int into the value and writes
 * the value into ContentValues under the column's name, starting at 0.
 */
package app.media2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Int column defaulting to 0. DEFAULT_INT is built with column -1.
 */
class IntColumn extends ColumnValue<Integer> {
    static final IntColumn DEFAULT_INT = new IntColumn(-1);

    protected IntColumn(int col) {
        super(col, 0);
    }

    @Override
    void readValue(@NonNull Cursor row, int col) {
        set(row.getInt(col));
    }

    @Override
    void writeValue(@NonNull ContentValues values) {
        // With an empty name nothing is written.
        if (!TextUtils.isEmpty(name)) values.put(name, get());
    }
}
