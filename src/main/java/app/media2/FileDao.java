/*
 * Queries the torrent file table, where each torrent's tree is stored as rows that are either
 * files or folders. Each method builds a filter string from the base table's where-helpers and
 * joins conditions with andAll. The filter then goes to a base lookup that returns one entry, one
 * id, a set of ids, or a cursor that readAll turns into entries. A bare file column acts as the
 * condition that a row is a file, and whereNot on it selects folders. Rows point to their torrent
 * through torrent and to their folder through parent, where 0 marks a root.
 */
package app.media2;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.List;

public class FileDao extends DatabaseTable<FileEntry> {
    FileDao(@NonNull TorrentDatabase database) {
        super(database, ContentType.FILE, FileEntry.COLUMN_TYPES, FileEntry.TORRENT_REFS, FileEntry.INDEX_KEYS);
    }

    /**
     * Returns the first file row of the torrent whose media_id is nonzero, or null when there is
     * none.
     */
    @Nullable
    FileEntry findMediaFile(long torrentId) {

        final String filter = DatabaseTable.andAll(
                whereEquals(Columns.column("torrent"), torrentId),
                Columns.column("file"),
                whereNotEquals(Columns.column("media_id"), 0L)
        );
        return findWhere(filter);
    }

    /**
     * Cursor over a torrent's rows filtered on the file column, with 1 selecting files and 0
     * selecting folders; getFiles and getFileIds read it.
     */
    @Nullable
    private Cursor queryTorrentFiles(long torrentId, boolean fileFlag) {
        final String filter = DatabaseTable.andAll(
                whereEquals(Columns.column("torrent"), torrentId),
                whereEquals(Columns.column("file"), fileFlag ? 1 : 0)
        );
        return queryWhereAll(filter);
    }

    /**
     * Returns only the direct children of one folder; a fileId of 0 matches the root rows of every
     * torrent, not just one.
     */
    @NonNull
    public Collection<FileEntry> getChildFiles(long fileId) {
        final String filter = whereEquals(Columns.column("parent"), fileId);
        return readAll(queryWhereAll(filter));
    }

    @NonNull
    public Collection<Long> getChildIds(long fileId) {
        final String filter = whereEquals(Columns.column("parent"), fileId);
        return idsWhere(filter);
    }

    /**
     * Uses the same filter as getChildFiles but reads it through queryGrouped instead of
     * queryWhereAll.
     */
    @NonNull
    public Collection<FileEntry> getChildFilesOf(long fileId) {
        final String filter = whereEquals(Columns.column("parent"), fileId);
        return readAll(queryGrouped(filter));
    }

    /**
     * Every row of the torrent, files and folders alike, read through queryGrouped.
     */
    @Nullable
    Cursor queryByTorrent(long torrentId) {
        final String filter = whereEquals(Columns.column("torrent"), torrentId);
        return queryGrouped(filter);
    }

    @NonNull
    public Collection<FileEntry> getTorrentFiles(long torrentId) {
        return readAll(queryByTorrent(torrentId));
    }

    /**
     * Ids of the rows at the top of the torrent's tree, where parent is 0.
     */
    @NonNull
    public Collection<Long> getRootFileIds(long torrentId) {
        final String filter = DatabaseTable.andAll(
                whereEquals(Columns.column("torrent"), torrentId),
                whereEquals(Columns.column("parent"), 0L)
        );
        return idsWhere(filter);
    }

    @NonNull
    public List<FileEntry> getFiles(long torrentId, boolean fileFlag) {
        return readAll(queryTorrentFiles(torrentId, fileFlag));
    }

    /**
     * Finds the file row, never a folder, whose file_number equals tier; findFileId uses the
     * identical filter but returns only the id through firstIdWhere.
     */
    @Nullable
    public FileEntry findFile(long torrentId, int tier) {
        final String filter = DatabaseTable.andAll(
                whereEquals(Columns.column("torrent"), torrentId),
                Columns.column("file"),
                whereEquals(Columns.column("file_number"), tier)
        );
        return findWhere(filter);
    }

    public long findFileId(long torrentId, int tier) {
        final String filter = DatabaseTable.andAll(
                whereEquals(Columns.column("torrent"), torrentId),
                Columns.column("file"),
                whereEquals(Columns.column("file_number"), tier)
        );
        return firstIdWhere(filter);
    }

    @NonNull
    public Collection<Long> getFileIds(long torrentId) {
        return readIds(queryTorrentFiles(torrentId, true));
    }

    /**
     * Builds a FileEntry for the cursor row; the cursor constructor binds the row's columns using
     * key.
     */
    @Override
    @NonNull
    protected Entity createEntity(@NonNull Cursor row, long id, int key) {
        return new FileEntry(row, id, key);
    }

    /**
     * Looks up a folder row by torrent, tier, parent and name. TorrentFileList.save uses it to
     * reuse a folder that was already created for an earlier file.
     */
    @Nullable
    public FileEntry findByTierAndName(long torrentId, int tier, long parentId, @NonNull String name) {
        // Negating the file column stops a file with the same name from being taken as the folder.
        final String filter = DatabaseTable.andAll(
                whereEquals(Columns.column("torrent"), torrentId),
                whereEquals(Columns.column("tier"), tier),
                whereEquals(Columns.column("parent"), parentId),
                whereNot(Columns.column("file")),
                whereEquals(Columns.column("name"), name)
        );
        return findWhere(filter);
    }

    /**
     * True when some file of the torrent has included_count above zero and a progress different
     * from its size; the two columns are compared with each other, so the value is left unquoted.
     */
    public boolean hasUnfinishedFile(long torrentId) {
        final String filter = DatabaseTable.andAll(
                whereEquals(Columns.column("torrent"), torrentId),
                Columns.column("file"),
                whereGreaterThanZero(Columns.column("included_count")),
                whereNot(whereEqualsUnquoted(Columns.column("progress"), Columns.column("size")))
        );
        return findWhere(filter) != null;
    }

}
