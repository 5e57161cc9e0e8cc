package app.media2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Boolean column stored as 0 or 1, defaulting to false. DEFAULT_BOOL is built with column -1.
 */
class BoolColumn extends ColumnValue<Boolean> {
    static final BoolColumn DEFAULT_BOOL = new BoolColumn(-1);

    protected BoolColumn(int col) {
        super(col, false);
    }

    @Override
    void readValue(@NonNull Cursor row, int col) {
        set(row.getInt(col) != 0);
    }

    @Override
    void writeValue(@NonNull ContentValues values) {
        if (!TextUtils.isEmpty(name)) values.put(name, get() ? 1 : 0);
    }
}
