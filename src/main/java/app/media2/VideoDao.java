/*
 * Table access for VIDEO content, using VideoEntity's columns and references, no index keys and an
 * extra title argument; createEntity builds each entity from the id alone.
 */
package app.media2;

import android.database.Cursor;

import androidx.annotation.NonNull;

class VideoDao extends DatabaseTable<VideoEntity> {
    VideoDao(@NonNull TorrentDatabase database) {
        super(database, ContentType.VIDEO, VideoEntity.COLUMN_TYPES, VideoEntity.REFS, null, "title");
    }

    @Override
    @NonNull
    protected Entity createEntity(@NonNull Cursor row, long id, int index) {
        return new VideoEntity(id);
    }
}
