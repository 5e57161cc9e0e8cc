package app.media2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Column whose default value is 0L.
 */
class LongColumn extends ColumnValue<Long> {

    /**
     * Placeholder built with position -1.
     */
    final static LongColumn UNSET_ID = new LongColumn(-1);

    protected LongColumn(int position) {
        super(position, 0L);
    }

    @Override
    void readValue(@NonNull Cursor cursor, int position) {
        set(cursor.getLong(position));
    }

    @Override
    void writeValue(@NonNull ContentValues values) {
        // Nothing is written when the column has no name.
        if (!TextUtils.isEmpty(name)) {
            values.put(name, get());
        }
    }

    /**
     * Whether the value has reached the given limit, e.g. a position of 100 against a size of 100.
     */
    boolean fitsWithin(long limit) {
        return get() >= limit;
    }
}
