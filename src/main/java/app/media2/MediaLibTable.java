package app.media2;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.MediaType2;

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
        return findWhere(whereEquals(Columns.column("type"), MediaType2.toInt(type)));
    }
}
