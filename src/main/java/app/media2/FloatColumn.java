/*
 * Float column property with default 0 that reads from a cursor and writes to ContentValues,
 * skipping the write when the column name is empty; DEFAULT_FLOAT is one shared instance built
 * with column -1.
 */
package app.media2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

class FloatColumn extends ColumnValue<Float> {
    static final FloatColumn DEFAULT_FLOAT = new FloatColumn(-1);

    protected FloatColumn(int col) {
        super(col, 0f);
    }

    @Override
    void readValue(@NonNull Cursor row, int col) {
        set(row.getFloat(col));
    }

    @Override
    void writeValue(@NonNull ContentValues values) {
        if (!TextUtils.isEmpty(name)) values.put(name, get());
    }
}
