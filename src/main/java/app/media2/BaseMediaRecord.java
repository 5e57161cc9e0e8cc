/*
 * Defines the columns every media-like database record shares (kind, size, rank, media id, path,
 * position, length) and typed accessors over them. Subclasses pass their own column definitions
 * through withBaseColumns, so these seven always come first, and the constructor binds each field
 * to its column by index in BASE_COLUMNS. Position and length track progress: position is clamped
 * into 0..length, and any column set that returns true clears a cached percentage, so getPercent
 * recomputes it on the next call.
 */
package app.media2;

import androidx.annotation.NonNull;

public abstract class BaseMediaRecord extends Entity {

    @NonNull
    private final LongColumn mediaId;
    @NonNull
    private final LongColumn position;
    @NonNull
    private final LongColumn length;
    @NonNull
    private final TextColumn path;
    @NonNull
    private final LongColumn size;
    @NonNull
    private final IntColumn rank;
    @NonNull
    private final IntColumn kind;

    /**
     * Base columns fill indexes 0 to 6 and the subclass definitions follow. For example, two extra
     * defs give a nine-entry array with them at 7 and 8, which keeps the indexes the constructor
     * reads stable.
     */
    protected static ColumnDef[] withBaseColumns(@NonNull ColumnDef[] defs) {
        ColumnDef[] columns = new ColumnDef[BASE_COLUMNS.length + defs.length];
        int index = 0;
        for (ColumnDef col : BASE_COLUMNS) {
            columns[index++] = col;
        }
        for (ColumnDef col : defs) {
            columns[index++] = col;
        }
        return columns;
    }

    protected BaseMediaRecord(@NonNull ContentType type, long id, String path, long size) {

        super(type, id);

        // Fields are bound by position, so this order must match the entries of BASE_COLUMNS.
        ColumnDef[] columns = BASE_COLUMNS;

        this.kind = getIntProperty(columns[0]);
        this.size = getRefProperty(columns[1]);
        this.rank = getIntProperty(columns[2]);
        this.mediaId = getRefProperty(columns[3]);
        this.path = getTextProperty(columns[4]);
        this.position = getRefProperty(columns[5]);
        this.length = getRefProperty(columns[6]);

        this.path.setInitial(path);

        cachedPercent = -1;

        // Length starts out equal to the given size.
        this.size.setInitial(size);
        this.length.setInitial(size);
    }

    public int getKind() {
        return kind.get();
    }

    public void setKind(int kind) {
        this.kind.set(kind);
    }

    public long getSize() {
        return size.get();
    }

    public void setSize(long size) {
        this.size.set(size);
    }

    public int getRank() {
        return rank.get();
    }

    public void setRank(int rank) {
        this.rank.set(rank);
    }

    public boolean hasSize() {
        long size = getSize();
        return size > 0 && position.fitsWithin(size);
    }

    public boolean hasLength() {
        long length = getLength();
        return length > 0 && position.fitsWithin(length);
    }

    /** A record of no bytes, such as an empty file, counts as complete and included. */
    public boolean isEmptyRecord() {
        return getSize() <= 0;
    }

    public long getMediaId() {
        return mediaId.get();
    }

    public void setMediaId(long mediaId) {
        this.mediaId.set(mediaId);
    }

    @NonNull
    public String getPath() {
        return path.get();
    }

    public void setPath(String path) {
        this.path.set(path);
    }

    /**
     * -1 marks the percentage as not computed; any other value is the cached result of
     * percentOf(position, length).
     */
    private int cachedPercent;

    public int getPercent() {
        if (cachedPercent < 0) {
            cachedPercent = TorrentUtils.percentOf(getPosition(), getLength());
        }
        return cachedPercent;
    }

    public long getPosition() {
        return position.get();
    }

    public void setPosition(long newPos) {

        long length = getLength();
        // Clamps into 0..length. With length 100, a request of 150 stores 100 and -5 stores 0.
        if (newPos < 0) {
            newPos = 0;
        } else {
            newPos = Math.min(newPos, length);
        }

        if (this.position.set(newPos)) {
            cachedPercent = -1;
        }
    }

    public void setPositionAndLength(long newPos, long newLength) {

        // A negative value makes the whole call a no-op. Length is set first so the clamp in
        // setPosition uses the new length; (120, 100) leaves position at 100.
        if (newPos >= 0 && newLength >= 0) {

            setLength(newLength);

            if (newPos > newLength) {
                newPos = newLength;
            }

            setPosition(newPos);
        }
    }

    public long getLength() {
        return length.get();
    }

    public void setLength(long newLength) {
        if (this.length.set(newLength)) {
            cachedPercent = -1;
        }
    }

    public void advancePosition(long amount, long advance) {
        // Both values are added to the current ones: position 10 and length 50 advanced by (5, 0)
        // become 15 and 50.
        if (amount > 0 && advance >= 0) {
            setPositionAndLength(getPosition() + amount, getLength() + advance);
        }
    }

    /**
     * The constructor reads these by index, so reordering entries rebinds the fields to different
     * columns.
     */
    private static final ColumnDef[] BASE_COLUMNS = {
            new ColumnDef(Columns.kindColumn, ColumnType.SMALLINT),
            new ColumnDef(Columns.sizeColumn, ColumnType.BIGINT),
            new ColumnDef(Columns.rankColumn, ColumnType.SMALLINT),
            new ColumnDef(Columns.mediaIdColumn, ColumnType.REF),
            new ColumnDef(Columns.pathColumn, ColumnType.UTEXT),
            new ColumnDef(Columns.positionColumn, ColumnType.BIGINT),
            new ColumnDef(Columns.lengthColumn, ColumnType.BIGINT)
    };
}
