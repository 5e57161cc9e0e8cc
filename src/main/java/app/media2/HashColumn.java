/*
 * Column property holding an InfoHash, read from the cursor's hex string and written back through
 * toString. The default is whatever InfoHash.fromHexString returns for null, UNSET is a shared
 * instance with column -1, and writes with an empty name are skipped.
 */
package app.media2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.ads.request.InfoHash;

class HashColumn extends ColumnValue<InfoHash> {
    private static final InfoHash DEFAULT_HASH = InfoHash.fromHexString(null);
    static final HashColumn UNSET = new HashColumn(-1);

    protected HashColumn(int col) {
        super(col, DEFAULT_HASH);
    }

    @Override
    void readValue(@NonNull Cursor row, int col) {
        set(InfoHash.fromHexString(row.getString(col)));
    }

    @Override
    void writeValue(@NonNull ContentValues values) {
        if (!TextUtils.isEmpty(name)) values.put(name, get().toString());
    }
}
