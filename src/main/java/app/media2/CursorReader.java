/*
 * Wraps Cursor calls for MediaStore-style queries. moveToFirst, moveToNext and getCount catch any
 * exception and answer false or 0, so a loop over a closed or failing cursor simply ends. The
 * column getters look the column up by name and give null or 0 when it is missing or SQL NULL.
 * resolveFile joins a torrent's save path with a file entry's name.
 */
package app.media2;

import android.database.Cursor;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * Cursor helpers that never throw: a failed move or read gives false, 0 or null.
 */
public final class CursorReader {
    private CursorReader() {
    }

    public static boolean moveToFirst(@NonNull Cursor cursor) {
        try {
            return cursor.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean moveToNext(@NonNull Cursor cursor) {
        try {
            return cursor.moveToNext();
        } catch (Exception e) {
            return false;
        }
    }

    public static int getCount(@NonNull Cursor cursor) {
        try {
            return cursor.getCount();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The named column of the current row; null when the cursor lacks it. */
    @Nullable
    public static String getString(@NonNull Cursor cursor, @NonNull String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column makes getColumnIndex give -1, and NULL is checked before reading, so
        // both cases return null without reading the cell.
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    public static long getLong(@NonNull Cursor cursor, @NonNull String column) {
        int index = cursor.getColumnIndex(column);
        // 0 stands for a missing column, a NULL value and a stored 0 alike, so callers cannot tell
        // these apart.
        return index < 0 || cursor.isNull(index) ? 0L : cursor.getLong(index);
    }

    public static long getId(@NonNull Cursor cursor) {
        return getLong(cursor, MediaStore.MediaColumns._ID);
    }

    @Nullable
    public static String getPath(@NonNull Cursor cursor) {
        return getString(cursor, MediaStore.MediaColumns.DATA);
    }

    @Nullable
    public static String getTitle(@NonNull Cursor cursor) {
        return getString(cursor, MediaStore.MediaColumns.TITLE);
    }

    @Nullable
    public static String getMimeType(@NonNull Cursor cursor) {
        return getString(cursor, MediaStore.MediaColumns.MIME_TYPE);
    }

    public static int getTrack(@NonNull Cursor cursor) {
        // The track number is narrowed to int, and a missing or NULL track column gives 0.
        return (int) getLong(cursor, MediaStore.Audio.AudioColumns.TRACK);
    }

    /**
     * Where a torrent's file lies on disk: its path inside the torrent under the save path.
     */
    @NonNull
    public static File resolveFile(@NonNull TorrentEntity torrent, @NonNull FileEntry entry) {
        // For example, save path "dl" and file name "a/b.mkv" give the file "dl/a/b.mkv".
        return new File(torrent.getSavePath(), entry.getFileName());
    }
}
