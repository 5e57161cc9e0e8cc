package app.media2;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.MediaType2;

import java.util.List;

/**
 * The medialib table: one section row per media type.
 */
public class MediaLibTable extends DatabaseTable<MediaBucket> {
    MediaLibTable(@NonNull TorrentDatabase database) {
        super(database, ContentType.MEDIALIB, MediaBucket.COLUMNS, MediaBucket.INDEX_KEYS);
    }

    @Override
    @NonNull
    protected Entity createEntity(@NonNull Cursor row, long id, int offset) {
        return new MediaBucket(row, id, offset);
    }

    /** The section of the given type, or null before syncTorrents has created it. */
    @Nullable
    public MediaBucket sectionFor(@NonNull MediaType2 type) {
        List<MediaBucket> found = findAllWhere(quoteIdentifier("type") + " = ?",
                String.valueOf(MediaType2.toInt(type)));
        return found.isEmpty() ? null : found.get(0);
    }
}
