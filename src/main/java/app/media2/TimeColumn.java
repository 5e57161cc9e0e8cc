package app.media2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Date;

/**
 * Date column stored as milliseconds since the epoch; the default is the epoch itself.
 */
class TimeColumn extends ColumnValue<Date> {
    static final TimeColumn UNSET = new TimeColumn(-1);

    protected TimeColumn(int col) {
        super(col, new Date(0L));
    }

    @Override
    void readValue(@NonNull Cursor row, int col) {
        set(new Date(row.getLong(col)));
    }

    @Override
    void writeValue(@NonNull ContentValues values) {
        if (!TextUtils.isEmpty(name)) values.put(name, get().getTime());
    }
}
