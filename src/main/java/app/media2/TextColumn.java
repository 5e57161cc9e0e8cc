package app.media2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Text column defaulting to "", so a null read or write becomes the empty string.
 */
class TextColumn extends ColumnValue<String> {
    static final TextColumn DEFAULT_TEXT = new TextColumn(-1);

    protected TextColumn(int col) {
        super(col, "");
    }

    @Override
    void readValue(@NonNull Cursor row, int col) {
        set(row.getString(col));
    }

    @Override
    void writeValue(@NonNull ContentValues values) {
        if (!TextUtils.isEmpty(name)) values.put(name, get());
    }
}
