package app.media2;

import android.database.Cursor;

import androidx.annotation.NonNull;

/**
 * The playlist table of earlier versions; its entries now live in media.play_sequence, so an
 * upgrade drops it.
 */
final class UpgradeStep extends DatabaseTable<VideoEntity> {
    UpgradeStep(@NonNull TorrentDatabase database) {
        super(database, ContentType.PLAYLIST, VideoEntity.COLUMN_TYPES);
    }

    @Override
    @NonNull
    protected Entity createEntity(@NonNull Cursor row, long id, int offset) {
        return new VideoEntity(ContentType.PLAYLIST, id);
    }
}
