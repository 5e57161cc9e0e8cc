/*
 * Maps a torrents-table row to typed column values and derives torrent state from them. The
 * COLUMNS array lists this table's own columns. The private constructor binds one column object
 * per entry by position. The cursor constructor then fills those objects through bindCursor, while
 * the public constructor sets a new row's values instead. Accessors convert stored ints to
 * TorrentStatus and TorrentAction by ordinal, and the status helpers combine status, paused,
 * autoManaged and download rate. Piece figures come from the native engine on each call, and the
 * tracker count comes from parsing the magnet url.
 */
package app.media2;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.InfoHash;
import app.ads.request.TorrentStatus;
import com.brinodex.btlib.model.FileDesc;
import core.NativeBridge;

import java.util.Date;

/**
 * One row of the torrents table. The base record columns sum the torrent's files: kind counts
 * them, size and rank count all and included files, length and position their included and
 * downloaded bytes.
 */
public final class TorrentEntity extends BaseMediaRecord {
    /**
     * The private constructor reads these in this order.
     */
    private static final ColumnDef[] COLUMNS = {
            new ColumnDef(Columns.register("remote"), ColumnType.BOOL),
            new ColumnDef(Columns.register("volume"), ColumnType.TEXT),
            new ColumnDef(Columns.register("url"), ColumnType.UTEXT),
            new ColumnDef(Columns.register("save_path"), ColumnType.TEXT),
            new ColumnDef(Columns.register("auto_managed"), ColumnType.BOOL),
            new ColumnDef(Columns.register("tag"), ColumnType.TEXT),
            new ColumnDef(Columns.register("hash"), ColumnType.HASH),
            new ColumnDef(Columns.register("added_date"), ColumnType.TIME),
            new ColumnDef(Columns.register("status"), ColumnType.ENUM),
            new ColumnDef(Columns.register("progress_permille"), ColumnType.INT),
            new ColumnDef(Columns.register("seeds"), ColumnType.INT),
            new ColumnDef(Columns.register("peers"), ColumnType.INT),
            new ColumnDef(Columns.register("connected_peers"), ColumnType.INT),
            new ColumnDef(Columns.register("ratio"), ColumnType.REAL),
            new ColumnDef(Columns.register("paused"), ColumnType.BOOL),
            new ColumnDef(Columns.register("error_message"), ColumnType.TEXT),
            new ColumnDef(Columns.register("connected_seeds"), ColumnType.INT),
            new ColumnDef(Columns.register("download_rate"), ColumnType.INT),
            new ColumnDef(Columns.register("upload_rate"), ColumnType.INT),
            new ColumnDef(Columns.register("eta"), ColumnType.INT),
            new ColumnDef(Columns.register("has_metadata"), ColumnType.BOOL),
            new ColumnDef(Columns.register("media_file"), ColumnType.REF),
            new ColumnDef(Columns.register("action"), ColumnType.ENUM),
            new ColumnDef(Columns.register("removed"), ColumnType.BOOL),
            new ColumnDef(Columns.register("title"), ColumnType.UTEXT),
    };
    /**
     * The full column list handed to TorrentDao, formed by withBaseColumns from this class's own
     * COLUMNS.
     */
    static final ColumnDef[] COLUMN_TYPES = withBaseColumns(COLUMNS);
    /**
     * One key on the hash column, which is the column findTorrentByHash and findLocal filter on.
     */
    static final ColumnGroup[] INDEX_KEYS = {new ColumnGroup(new String[]{"hash"})};

    @NonNull private final BoolColumn remote;
    @NonNull private final TextColumn volume;
    @NonNull private final TextColumn url;
    @NonNull private final TextColumn savePath;
    @NonNull private final BoolColumn autoManaged;
    @NonNull private final TextColumn tag;
    @NonNull private final HashColumn hash;
    @NonNull private final TimeColumn addedDate;
    /**
     * Holds a TorrentStatus ordinal, which getStatus and setStatus convert to and from.
     */
    @NonNull private final IntColumn status;
    /**
     * Stored exactly as setProgressPermille gives it; no range is enforced here.
     */
    @NonNull private final IntColumn progressPermille;
    @NonNull private final IntColumn seeds;
    @NonNull private final IntColumn peers;
    @NonNull private final IntColumn connectedPeers;
    @NonNull private final FloatColumn ratio;
    @NonNull private final BoolColumn paused;
    @NonNull private final TextColumn errorMessage;
    @NonNull private final IntColumn connectedSeeds;
    @NonNull private final IntColumn downloadRate;
    @NonNull private final IntColumn uploadRate;
    @NonNull private final IntColumn eta;
    @NonNull private final BoolColumn hasMetadata;
    @NonNull private final LongColumn fileId;
    /**
     * Holds a TorrentAction ordinal, which action and setAction convert to and from.
     */
    @NonNull private final IntColumn action;
    @NonNull private final BoolColumn removed;
    /**
     * Bound to the title column; getName and setName read and write it.
     */
    @NonNull private final TextColumn name;

    /**
     * Binds each field to its column object in COLUMNS order. The index i must advance exactly
     * once per field. Adding, removing or reordering a COLUMNS entry therefore means changing this
     * list the same way, or fields bind to the wrong columns. The last line uses i without
     * incrementing because name is the final entry.
     */
    private TorrentEntity(long id) {
        super(ContentType.TORRENT, id, null, 0L);
        int i = 0;
        remote = getBoolProperty(COLUMNS[i++]);
        volume = getTextProperty(COLUMNS[i++]);
        url = getTextProperty(COLUMNS[i++]);
        savePath = getTextProperty(COLUMNS[i++]);
        autoManaged = getBoolProperty(COLUMNS[i++]);
        tag = getTextProperty(COLUMNS[i++]);
        hash = getHashProperty(COLUMNS[i++]);
        addedDate = getTimeProperty(COLUMNS[i++]);
        status = getIntProperty(COLUMNS[i++]);
        progressPermille = getIntProperty(COLUMNS[i++]);
        seeds = getIntProperty(COLUMNS[i++]);
        peers = getIntProperty(COLUMNS[i++]);
        connectedPeers = getIntProperty(COLUMNS[i++]);
        ratio = getRealProperty(COLUMNS[i++]);
        paused = getBoolProperty(COLUMNS[i++]);
        errorMessage = getTextProperty(COLUMNS[i++]);
        connectedSeeds = getIntProperty(COLUMNS[i++]);
        downloadRate = getIntProperty(COLUMNS[i++]);
        uploadRate = getIntProperty(COLUMNS[i++]);
        eta = getIntProperty(COLUMNS[i++]);
        hasMetadata = getBoolProperty(COLUMNS[i++]);
        fileId = getRefProperty(COLUMNS[i++]);
        action = getIntProperty(COLUMNS[i++]);
        removed = getBoolProperty(COLUMNS[i++]);
        name = getTextProperty(COLUMNS[i]);
    }

    /**
     * Builds the column bindings first so that bindCursor has objects to load the row's values
     * into, starting at the given offset.
     */
    TorrentEntity(@NonNull Cursor row, long id, int offset) {
        this(id);
        bindCursor(row, offset);
    }

    /**
     * A new torrent: remote ones mirror a desktop client's torrent, local ones are the engine's.
     */
    public TorrentEntity(boolean remote, @Nullable String volume, @Nullable String url,
                         @Nullable String savePath, boolean autoManaged, @Nullable String tag) {
        // Id 0 marks a row not read from the database. Hash, status and the live counters keep
        // their column defaults until set; for the status that default is 0.
        this(0L);
        this.remote.set(remote);
        this.volume.set(volume);
        this.url.set(url);
        this.savePath.set(savePath);
        this.autoManaged.set(autoManaged);
        this.tag.set(tag);
        // The added date is the time this object is built, not the time of any later insert.
        this.addedDate.set(new Date());
    }

    /**
     * Clears the live counters, which the engine or the remote client reports afresh after a
     * start.
     */
    void prepareForSync() {
        // Only the live counters are reset; progress, ratio, status, paused and error message keep
        // their values.
        seeds.set(0);
        peers.set(0);
        connectedPeers.set(0);
        connectedSeeds.set(0);
        downloadRate.set(0);
        uploadRate.set(0);
        eta.set(0);
    }

    public boolean isRemote() { return remote.get(); }
    @NonNull public String getVolume() { return volume.get(); }
    public void setVolume(@Nullable String value) { volume.set(value); }
    @NonNull public String getUrl() { return url.get(); }
    @NonNull public String getSavePath() { return savePath.get(); }
    public void setSavePath(@Nullable String value) { savePath.set(value); }
    public boolean isAutoManaged() { return autoManaged.get(); }
    public void setAutoManaged(boolean value) { autoManaged.set(value); }
    @NonNull public String getTag() { return tag.get(); }
    @NonNull public InfoHash getHash() { return hash.get(); }
    public void setHash(@Nullable InfoHash value) { hash.set(value); }
    @NonNull public Date getAddedDate() { return addedDate.get(); }
    public void setAddedDate(@Nullable Date value) { addedDate.set(value); }
    @NonNull public TorrentStatus getStatus() { return TorrentStatus.fromOrdinal(status.get()); }
    /**
     * Statuses are stored by ordinal, so reordering or inserting TorrentStatus constants changes
     * what already stored rows mean.
     */
    public void setStatus(@NonNull TorrentStatus value) { status.set(value.ordinal()); }
    public int getProgressPermille() { return progressPermille.get(); }
    public void setProgressPermille(int value) { progressPermille.set(value); }
    public int getSeeds() { return seeds.get(); }
    public void setSeeds(int value) { seeds.set(value); }
    public int getPeers() { return peers.get(); }
    public void setPeers(int value) { peers.set(value); }
    public int getConnectedPeers() { return connectedPeers.get(); }
    public void setConnectedPeers(int value) { connectedPeers.set(value); }
    public float getRatio() { return ratio.get(); }
    public void setRatio(float value) { ratio.set(value); }
    public boolean isPaused() { return paused.get(); }
    /** Stores the engine's paused flag; true when it changed. */
    public boolean updatePaused(boolean value) { return paused.set(value); }
    @NonNull public String errorMessage() { return errorMessage.get(); }
    public int getConnectedSeeds() { return connectedSeeds.get(); }
    public void setConnectedSeeds(int value) { connectedSeeds.set(value); }
    public int getDownloadRate() { return downloadRate.get(); }
    public void setDownloadRate(int value) { downloadRate.set(value); }
    public int getUploadRate() { return uploadRate.get(); }
    public void setUploadRate(int value) { uploadRate.set(value); }
    public int getEta() { return eta.get(); }
    public void setEta(int value) { eta.set(value); }
    /** True once the file list is known: it is stored together with the first file row. */
    public boolean hasMetadata() { return hasMetadata.get(); }
    /**
     * Sets the same flag that hasMetadata reads back.
     */
    public void setHasFiles(boolean value) { hasMetadata.set(value); }
    public long getFileId() { return fileId.get(); }
    public void setFileId(long value) { fileId.set(value); }
    /**
     * Indexes values() by the stored int, so a stored value outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException. Reordering the TorrentAction constants changes what stored
     * rows mean.
     */
    @NonNull public TorrentAction action() { return TorrentAction.values()[action.get()]; }
    public void setAction(@NonNull TorrentAction value) { action.set(value.ordinal()); }
    public boolean isRemoved() { return removed.get(); }
    public void setRemoved(boolean value) { removed.set(value); }
    /** The torrent's name, as the engine or the remote client gives it; the lists show it. */
    @NonNull public String getName() { return name.get(); }
    public void setName(String value) { name.set(value); }

    /** Downloading, its metadata or its data. */
    public boolean isActive() {
        // Read once so that both comparisons test the same converted value.
        TorrentStatus status = getStatus();
        return status == TorrentStatus.DOWNLOADING || status == TorrentStatus.DOWNLOADING_METADATA;
    }

    public boolean isSeeding() {
        return getStatus() == TorrentStatus.SEEDING;
    }

    public boolean isFinished() {
        return getStatus() == TorrentStatus.FINISHED;
    }

    public boolean isChecking() {
        return getStatus() == TorrentStatus.CHECKING_FILES;
    }

    /** Paused by the engine's queue (auto-managed), not by the user. */
    public boolean isQueued() {
        // Depends only on the two flags, not on status. A paused torrent that is not auto-managed
        // is not queued.
        return isPaused() && isAutoManaged();
    }

    /** Active and receiving data. */
    public boolean isDownloading() {
        // With status DOWNLOADING and not paused, a rate of 1 or more makes this true and
        // isStalled false, and a rate of 0 does the reverse. A paused torrent is neither.
        return !isPaused() && isActive() && getDownloadRate() > 0;
    }

    /** Active but receiving nothing. */
    public boolean isStalled() {
        // Tests the same conditions as isDownloading except for the zero rate, so the two split
        // every unpaused active torrent between them.
        return !isPaused() && isActive() && getDownloadRate() == 0;
    }

    /** All wanted data is there: finished or seeding. */
    public boolean isComplete() {
        // CHECKING_FILES and DOWNLOADING_METADATA count as incomplete here.
        TorrentStatus status = getStatus();
        return status == TorrentStatus.FINISHED || status == TorrentStatus.SEEDING;
    }

    /** The engine's piece size for this torrent; 0 while the engine has no file of it. */
    public int getPieceSize() {
        // Asks the engine for file index 0 on every call; nothing is cached in this object.
        FileDesc first = NativeBridge.getFileDesc(getHash(), 0, false);
        return first == null ? 0 : first.getPieceSize();
    }

    /** Pieces up to the last one of the torrent's last file; 0 while the engine has none. */
    public int getPieceCount() {
        // getKind counts the files, so the last file index is getKind() - 1. With 3 files the
        // engine is asked for file 2, and if that file's last piece is 40 the result is 41. With
        // no files the engine is not called.
        FileDesc last = getKind() > 0 ? NativeBridge.getFileDesc(getHash(), getKind() - 1, false) : null;
        return last == null ? 0 : last.mLastPiece + 1;
    }

    /** Trackers named by the torrent's magnet link (its tr parameters). */
    public int getTrackerCount() {
        int count = 0;
        String url = getUrl();
        int query = url.indexOf('?');
        // Example: magnet:?xt=urn:btih:X&tr=a&tr.1=b&dn=n splits into four parameters after the
        // question mark, and tr=a and tr.1=b make a count of 2. A url without a question mark, or
        // one not starting with magnet:, gives 0.
        if (url.startsWith("magnet:") && query >= 0) {
            for (String param : url.substring(query + 1).split("&")) {
                // Parameter names are matched as written; percent-encoded names are not decoded.
                if (param.startsWith("tr=") || param.startsWith("tr.")) count++;
            }
        }
        return count;
    }

    /** More than one file row: media paths are then kept relative to the save path. */
    public boolean isMultiFile() {
        // A kind of 2 or more counts as multi-file; 0 and 1 do not.
        return getKind() > 1;
    }
}
