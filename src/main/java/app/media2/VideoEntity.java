package app.media2;

import androidx.annotation.NonNull;

/**
 * A row of the videos table of earlier versions, whose rows now live in media. It keeps no
 * columns of its own: the table is only dropped on upgrade.
 */
final class VideoEntity extends Entity {
    static final ColumnDef[] COLUMN_TYPES = {};
    static final ColumnPair[] REFS = {};

    VideoEntity(long id) {
        this(ContentType.VIDEO, id);
    }

    VideoEntity(@NonNull ContentType type, long id) {
        super(type, id);
    }
}
