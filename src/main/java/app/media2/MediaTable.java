package app.media2;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.InfoHash;

import java.util.Collection;

/**
 * Queries for media entities. Each query combines where clauses on named columns and hands them to
 * the DatabaseTable helpers, which turn the matching rows into MediaEntity objects through
 * createEntity.
 */
public class MediaTable extends DatabaseTable<MediaEntity> {

    MediaTable(@NonNull TorrentDatabase db) {
        super(db, ContentType.MEDIA, MediaEntity.COLUMNS, MediaEntity.PARENT_REFERENCES, MediaEntity.UNIQUE_KEYS, "title");
    }

    @NonNull
    public Collection<MediaEntity> queryPlaylist() {
        // Only rows with a positive play_sequence take part, and play_sequence is also passed as
        // the grouping column.
        return readAll(
                queryGroupedBy(
                        whereGreaterThanZero(Columns.column("play_sequence")),
                        Columns.column("play_sequence")
                )
        );
    }

    @NonNull
    @Override
    protected MediaEntity createEntity(@NonNull Cursor cursor, long id, int index) {
        return new MediaEntity(cursor, id, index);
    }

    /**
     * Used during MediaStore sync to find a stored video by its MediaStore id within one section.
     */
    @Nullable
    public MediaEntity findByParentAndMedia(long parent, long coreId) {
        return findWhere(
                andAll(
                        whereEquals(Columns.column("parent"), parent),
                        whereEquals(Columns.column("media_id"), coreId)
                )
        );
    }

    /**
     * Path fallback used during sync when the id lookup finds nothing or the MediaStore id is 0.
     */
    @Nullable
    public MediaEntity findByParentAndPath(long parent, @NonNull String path) {
        return findWhere(
                andAll(
                        whereEquals(Columns.column("parent"), parent),
                        whereEquals(Columns.column("local_path"), path)
                )
        );
    }

    @Nullable
    public MediaEntity findByParentHashAndFile(long parent, @NonNull InfoHash hash, int index) {
        // Every condition must hold, so this matches one file number of one torrent within the
        // section. The hash is compared in its string form.
        return findWhere(
                andAll(
                        whereEquals(Columns.column("parent"), parent),
                        whereEquals(Columns.column("hash"), hash.toString()),
                        whereEquals(Columns.column("file_number"), index)
                )
        );
    }

    @NonNull
    Collection<Long> listIdsByParent(long parent) {
        // Returns only the row ids, not full entities.
        return idsWhere(
                whereEquals(Columns.column("parent"), parent)
        );
    }

    @NonNull
    Collection<Long> listIdsByParentAndHash(long parent, @NonNull InfoHash hash) {
        return idsWhere(
                andAll(
                        whereEquals(Columns.column("parent"), parent),
                        whereEquals(Columns.column("hash"), hash.toString())
                )
        );
    }

    /**
     * Returns 0 when no row has a positive play_sequence. Otherwise returns the play_sequence of
     * the row found.
     */
    public int maxPlaySequence() {
        int result = 0;
        MediaEntity entity = findByColumn(
                whereGreaterThanZero(Columns.column("play_sequence")),
                Columns.column("play_sequence")
        );
        if (entity != null) {
            // The entity's priority supplies the play_sequence value that is returned.
            result = entity.getPriority();
        }
        return result;
    }
}
