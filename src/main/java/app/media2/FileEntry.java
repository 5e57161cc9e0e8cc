/*
 * Represents one row of the torrent file table, either a file or a folder, as typed column
 * properties layered on BaseMediaRecord's shared columns. The static arrays describe the table to
 * FileDao: column types, the reference to the torrents table and the index key. Rows come from a
 * cursor when FileDao reads them, or from the public constructor when TorrentFileList.save builds
 * new files and folders before inserting them. For folders, kind counts the files below, rank
 * counts the included ones and pieceCount counts direct children; isPartial and isComplete read
 * those counts.
 */
package app.media2;

import android.database.Cursor;

import androidx.annotation.NonNull;

import app.ads.request.FileType;

public final class FileEntry extends BaseMediaRecord {
    /**
     * BaseMediaRecord's columns combined with COLUMNS; assigned in the static block.
     */
    static final ColumnDef[] COLUMN_TYPES;
    static final ColumnPair[] TORRENT_REFS;
    static final ColumnGroup[] INDEX_KEYS;

    @NonNull
    private final IntColumn fileNumber;
    @NonNull
    private final IntColumn tier;
    @NonNull
    private final IntColumn pieceCount;
    @NonNull
    private final IntColumn fileType;
    @NonNull
    private final IntColumn mediaId2;
    @NonNull
    private final LongColumn torrentId;
    @NonNull
    private final LongColumn parentId;
    @NonNull
    private final BoolColumn isIncluded;
    @NonNull
    private final TextColumn fileName;
    /**
     * Columns specific to file rows; the private constructor walks this array with a running
     * index, so adding or moving an entry changes which property each definition is given to.
     */
    private static final ColumnDef[] COLUMNS = new ColumnDef[]{
            new ColumnDef(Columns.TORRENT, ColumnType.REF),
            new ColumnDef(Columns.TIER, ColumnType.SMALLINT),
            new ColumnDef(Columns.PARENT, ColumnType.REF),
            new ColumnDef(Columns.INCLUDED, ColumnType.BOOL),
            new ColumnDef(Columns.FILE_NUMBER, ColumnType.SMALLINT),
            new ColumnDef(Columns.FILE_TYPE, ColumnType.ENUM),
            new ColumnDef(Columns.PIECE_COUNT, ColumnType.SMALLINT),
            new ColumnDef(Columns.FILE_NAME, ColumnType.UTEXT),
            new ColumnDef(Columns.MEDIA_ID2, ColumnType.SMALLINT),
    };

    static {
        COLUMN_TYPES = BaseMediaRecord.withBaseColumns(COLUMNS);
        // Ties the torrent column to the torrents table, which is the key of ContentType.TORRENT.
        TORRENT_REFS = new ColumnPair[]{new ColumnPair("torrent", "torrents")};
        // A single index over torrent, parent, file and name, the columns that FileDao's folder
        // lookup filters on besides tier.
        INDEX_KEYS = new ColumnGroup[]{new ColumnGroup(new String[]{
                "torrent", "parent", "file", "name"
        })};
    }

    /**
     * Creates every property object from COLUMNS before any value is set or bound; both other
     * constructors start here.
     */
    private FileEntry(long id, String path, long size) {
        super(ContentType.FILE, id, path, size);
        final ColumnDef[] defs = COLUMNS;
        int i = 0;
        torrentId = getRefProperty(defs[i++]);
        fileNumber = getIntProperty(defs[i++]);
        parentId = getRefProperty(defs[i++]);
        isIncluded = getBoolProperty(defs[i++]);
        tier = getIntProperty(defs[i++]);
        fileType = getIntProperty(defs[i++]);
        pieceCount = getIntProperty(defs[i++]);
        fileName = getTextProperty(defs[i++]);
        mediaId2 = getIntProperty(defs[i]);
    }

    /**
     * Cursor path used by FileDao.createEntity: the properties are created empty first, and
     * bindCursor then fills them from the row.
     */
    FileEntry(@NonNull Cursor row, long id, int key) {
        this(id, null, 0L);
        bindCursor(row, key);
    }

    /**
     * Builds a row that is not yet stored, with id 0; TorrentFileList.save passes file=false and
     * size 0 for folders, and file=true with the real size for files.
     */
    public FileEntry(long torrentId, boolean file, int tier,
                     int fileIndex, long parentId, String parentPath, String name, long size) {
        this(0L, name, size);
        this.torrentId.set(torrentId);
        isIncluded.set(file);
        this.tier.set(tier);
        // Only files get a type derived from the name's path; folders keep the default type value.
        if (file) {
            FileType type = FileType.fromPath(name);
            this.fileType.set(FileType.toInt(type));
        }
        fileNumber.set(fileIndex);
        this.parentId.set(parentId);
        fileName.set(parentPath);
    }

    public int getPieceCount() {
        return pieceCount.get();
    }

    public void setPieceCount(int value) {
        pieceCount.set(value);
    }

    public boolean isIncludedFlag() {
        return isIncluded.get();
    }

    public int getTier() {
        return tier.get();
    }

    @NonNull
    public FileType getFileType() {
        return FileType.fromOrdinal(fileType.get());
    }

    /**
     * A folder whose included-file count lies strictly between zero and its file count; with kind
     * 3, rank 1 is partial, while rank 0 or rank 3 is not.
     */
    public boolean isPartial() {
        return !isIncludedFlag() && !hasSize() && getRank() > 0 &&
                getRank() < getKind();
    }

    public boolean isComplete() {
        if (isEmptyRecord()) return true;

        // A file needs rank 1 and a folder needs rank equal to its file count, while a negative
        // rank also counts as complete; for example, a folder with kind 4 is complete at rank 4
        // but not at rank 3.
        int include = isIncludedFlag() ? 1 : getKind();
        int rank = getRank();
        return rank < 0 || include <= rank;
    }

    public long getParentId() {
        return parentId.get();
    }

    @NonNull
    public String getFileName() {
        return fileName.get();
    }

    public int getMediaId2() {
        return mediaId2.get();
    }

    public void setMediaId2(int mediaId) {
        this.mediaId2.set(mediaId);
    }

    public int getFileNumber() {
        return fileNumber.get();
    }

    public long getTorrentId() {
        return this.torrentId.get();
    }
}
