package app.media2;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.InfoHash;

import java.util.List;

/**
 * The torrents table, local and remote ones alike.
 */
public class TorrentDao extends DatabaseTable<TorrentEntity> {
    TorrentDao(@NonNull TorrentDatabase database) {
        super(database, ContentType.TORRENT, TorrentEntity.COLUMN_TYPES, TorrentEntity.INDEX_KEYS);
    }

    @Override
    @NonNull
    protected Entity createEntity(@NonNull Cursor row, long id, int offset) {
        return new TorrentEntity(row, id, offset);
    }

    /** Null when no torrent has the hash. */
    @Nullable
    public TorrentEntity findTorrentByHash(@NonNull InfoHash hash) {
        List<TorrentEntity> found = findAllWhere(quoteIdentifier("hash") + " = ?", hash.toString());
        return found.isEmpty() ? null : found.get(0);
    }

    /** The engine's own torrent with the hash, leaving out those mirrored from a desktop client. */
    @Nullable
    public TorrentEntity findLocal(@NonNull InfoHash hash) {
        List<TorrentEntity> found = findAllWhere(quoteIdentifier("hash") + " = ? AND NOT "
                + quoteIdentifier("remote"), hash.toString());
        return found.isEmpty() ? null : found.get(0);
    }

    /** 0 when no torrent has the hash. */
    public long findIdByHash(@NonNull InfoHash hash) {
        TorrentEntity torrent = findTorrentByHash(hash);
        return torrent == null ? 0L : torrent.getId();
    }

    /** The torrents mirrored from a desktop client. */
    @NonNull
    public List<TorrentEntity> queryTorrents() {
        return readAll(queryWhereAll(Columns.column("remote")));
    }

    /**
     * Checks the foreign keys of the whole database (or of one table) and throws when a row
     * points at a missing parent.
     */
    void verify(@Nullable String tableName) throws SQLException {
        SQLiteDatabase db = writableDatabase();
        if (db == null) return;
        String pragma = "PRAGMA foreign_key_check"
                + (tableName == null ? "" : "(" + quoteIdentifier(tableName) + ")");
        try (Cursor cursor = db.rawQuery(pragma, null)) {
            if (cursor.moveToFirst()) {
                throw new SQLiteConstraintException(cursor.getString(0) + " row #" + cursor.getLong(1)
                        + " refers to a missing " + cursor.getString(2) + " row");
            }
        }
    }
}
