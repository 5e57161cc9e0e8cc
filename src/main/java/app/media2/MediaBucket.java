package app.media2;

import android.database.Cursor;

import androidx.annotation.NonNull;

import app.ads.request.MediaType2;

/**
 * One row of the medialib table: a section of the media library (audio or video) that media rows
 * belong to through their parent column.
 */
public final class MediaBucket extends Entity {
    static final ColumnDef[] COLUMNS = {
            new ColumnDef(Columns.register("type"), ColumnType.ENUM),
            new ColumnDef(Columns.register("excluded"), ColumnType.BOOL),
    };
    static final ColumnGroup[] INDEX_KEYS = {new CompositeKey("type")};

    @NonNull
    private final IntColumn kind;
    @NonNull
    private final BoolColumn excluded;

    private MediaBucket(long id) {
        super(ContentType.MEDIALIB, id);
        kind = getIntProperty(COLUMNS[0]);
        excluded = getBoolProperty(COLUMNS[1]);
    }

    MediaBucket(@NonNull Cursor row, long id, int offset) {
        this(id);
        bindCursor(row, offset);
    }

    public MediaBucket(@NonNull MediaType2 kind) {
        this(0L);
        this.kind.set(MediaType2.toInt(kind));
    }

    @NonNull
    public MediaType2 getKind() {
        return MediaType2.fromOrdinal(kind.get());
    }

    /** Whether the section is left out of the library views. */
    public boolean isExcluded() {
        return excluded.get();
    }

    public void setExcluded(boolean value) {
        excluded.set(value);
    }
}
