/*
 * Maps one media row onto typed column objects, each bound by position to an entry of COLUMNS. The
 * cursor constructor loads an existing row, and the public constructor builds an unsaved row with
 * id 0 from initial values and derives its file type. The getters and setters read or change the
 * bound column objects, and the static arrays describe the table's columns, parent reference and
 * unique keys.
 */
package app.media2;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.FileType;
import app.ads.request.FileUtils;
import app.ads.request.InfoHash;

import java.io.File;

/** @noinspection unused*/
public class MediaEntity extends Entity
{
	@NonNull
	private final IntColumn fileNumber;
	@NonNull
	private final BoolColumn enabled;
	@NonNull
	private final IntColumn extraCount;

	@NonNull
	private final IntColumn priority;
	@NonNull
	private final TextColumn tag;
	/**
	 * Order matters: the private constructor binds each field by index into this array, so
	 * inserting or moving an entry shifts every later binding.
	 */
	static final ColumnDef[] COLUMNS = new ColumnDef[]{
			new ColumnDef(SchemaBase.ENABLED, ColumnType.BOOL),
			new ColumnDef(SchemaBase.TORRENT_ID, ColumnType.REF),
			new ColumnDef(SchemaBase.SIZE_BYTES, ColumnType.REF),
			new ColumnDef(SchemaBase.NAME, ColumnType.TEXT),
			new ColumnDef(SchemaBase.STATE, ColumnType.HASH),
			new ColumnDef(SchemaBase.SEQUENCE, ColumnType.SMALLINT),
			new ColumnDef(SchemaBase.HASH, ColumnType.TEXT),
			new ColumnDef(SchemaBase.LOCAL_PATH, ColumnType.TEXT),
			new ColumnDef(SchemaBase.EXTENSION, ColumnType.UTEXT),
			new ColumnDef(SchemaBase.TITLE, ColumnType.UTEXT),
			new ColumnDef(SchemaBase.MEDIA_NAME, ColumnType.UTEXT),
			new ColumnDef(SchemaBase.EXTRA_COUNT, ColumnType.INT),
			new ColumnDef(SchemaBase.SEED_COUNT, ColumnType.INT),
			new ColumnDef(SchemaBase.CREATED, ColumnType.BIGINT),
			new ColumnDef(SchemaBase.FILE_TYPE, ColumnType.ENUM),
			new ColumnDef(SchemaBase.PARENT_PATH, ColumnType.TEXT),
			new ColumnDef(SchemaBase.ROW_ID, ColumnType.REF),
			new ColumnDef(SchemaBase.FLAGS, ColumnType.SMALLINT),
			new ColumnDef(SchemaBase.SAVE_PATH, ColumnType.TEXT),
			new ColumnDef(SchemaBase.FILE_NUMBER, ColumnType.SMALLINT),
			new ColumnDef(SchemaBase.PRIORITY, ColumnType.SMALLINT),
			new ColumnDef(SchemaBase.TAG, ColumnType.TEXT),
	};

	/**
	 * A single column pair, given as literal strings.
	 */
	static final ColumnPair[] PARENT_REFERENCES = new ColumnPair[] {
		new ColumnPair("parent", "medialib"),
	};

	/**
	 * Each group lists column names as literal strings; the last group holds one column on its
	 * own.
	 */
	static final ColumnGroup[] UNIQUE_KEYS = new ColumnGroup[]{
			new ColumnGroup(new String[]{"parent", "media_id"}),
			new ColumnGroup(new String[]{"parent", "name"}),
			new ColumnGroup(new String[]{"parent", "local_path"}),
			new ColumnGroup(new String[]{"parent", "hash", "file_number"}),
			new ColumnGroup(new String[]{"play_sequence"}),
	};

	@NonNull private final TextColumn savePath;
	@NonNull private final TextColumn name;
	@NonNull private final TextColumn hash;
	@NonNull private final HashColumn state;
	@NonNull private final IntColumn sequence;
	@NonNull private final LongColumn torrentId;
	@NonNull private final LongColumn rowId;
	@NonNull private final LongColumn created;

	@NonNull
	private final LongColumn sizeBytes;
	@NonNull
	private final TextColumn extension;
	@NonNull
	private final TextColumn localPath;

	@NonNull
	private final IntColumn fileType;
	@NonNull
	private final TextColumn title;
	@NonNull
	private final TextColumn mediaName;
	@NonNull
	private final TextColumn parentPath;

	/** @noinspection FieldCanBeLocal*/
	@NonNull
	private final IntColumn flags;

	/**
	 * Every column field is bound here by its fixed COLUMNS index before either public path
	 * assigns values. The content type passed to the superclass is always MEDIA.
	 */
	private MediaEntity(long rowId)
	{
		super(ContentType.MEDIA, rowId);
		this.enabled = getBoolProperty(COLUMNS[0]);
		this.torrentId = getRefProperty(COLUMNS[1]);
		this.sizeBytes = getRefProperty(COLUMNS[2]);
		this.name = getTextProperty(COLUMNS[3]);
		this.state = getHashProperty(COLUMNS[4]);
		this.sequence = getIntProperty(COLUMNS[5]);
		this.hash = getTextProperty(COLUMNS[6]);
		this.localPath = getTextProperty(COLUMNS[7]);
		this.extension = getTextProperty(COLUMNS[8]);
		this.title = getTextProperty(COLUMNS[9]);
		this.mediaName = getTextProperty(COLUMNS[10]);
		this.extraCount = getIntProperty(COLUMNS[11]);
		// seedCount is declared further down, but Java allows a final field to be assigned in the
		// constructor wherever it is declared.
		this.seedCount = getIntProperty(COLUMNS[12]);
		this.created = getRefProperty(COLUMNS[13]);
		this.fileType =getIntProperty(COLUMNS[14]);
		this.parentPath = getTextProperty(COLUMNS[15]);
		this.rowId = getRefProperty(COLUMNS[16]);
		this.flags = getIntProperty(COLUMNS[17]);
		this.savePath = getTextProperty(COLUMNS[18]);
		this.fileNumber = getIntProperty(COLUMNS[19]);
		this.priority = getIntProperty(COLUMNS[20]);
		this.tag = getTextProperty(COLUMNS[21]);
	}

	/**
	 * this(id) runs first, as Java requires, so every column object exists by the time bindCursor
	 * reads values into them.
	 */
	MediaEntity(@NonNull Cursor cursor, long id, int index)
	{
		this(id);
		bindCursor(cursor, index);
	}
	/**
	 * A row id of 0 is passed up. Values are stored with setInitial, and each parameter lands in
	 * whichever column the assignment below names, not the one its parameter name suggests.
	 */
	public MediaEntity(boolean enabled, long size, long torrentId, @Nullable String name,
			@Nullable InfoHash infoHash, int sequence, @Nullable String hash,
			@Nullable String localPath, @Nullable String extension, @Nullable String path,
			@Nullable String title, int episodes, int packFlags, long infoId,
			@Nullable String torrentHash, long rowId, int flags, @Nullable String mime,
			int mediaId, int priority, @Nullable String tag)
	{
		this(0);
		this.enabled.setInitial(enabled);
		// The size argument is stored in the column at COLUMNS[1], which getTotal reads, and
		// torrentId goes to COLUMNS[2], which getSizeBytes reads.
		this.torrentId.setInitial(size);
		this.sizeBytes.setInitial(torrentId);
		this.name.setInitial(name);
		this.state.setInitial(infoHash);
		this.sequence.setInitial(sequence);
		this.hash.setInitial(hash);
		this.localPath.setInitial(localPath);
		this.extension.setInitial(extension);
		this.title.setInitial(path);
		this.mediaName.setInitial(title);
		this.extraCount.setInitial(episodes);
		this.seedCount.setInitial(packFlags);
		this.created.setInitial(infoId);
		this.parentPath.setInitial(torrentHash);
		this.rowId.setInitial(rowId);
		this.flags.setInitial(flags);
		this.savePath.setInitial(mime);
		this.fileNumber.setInitial(mediaId);
		this.priority.setInitial(priority);
		this.tag.setInitial(tag);
		// The file type is not a parameter; it is resolved from the extension and path arguments
		// and stored as an int, which getFileType converts back with fromOrdinal.
		FileType fileType = FileType.resolve(extension, path);
		this.fileType.setInitial(FileType.toInt(fileType));
	}

	@NonNull public String getSavePath() { return savePath.get(); }
	public int getSeedCount() { return seedCount.get(); }

	@NonNull
	private final IntColumn seedCount;

	public void setSeedCount(int value) { seedCount.set(value); }
	public int getSequence() { return sequence.get(); }
	void setSequence(int value) { sequence.set(value); }
	/**
	 * The stored int is turned back into a FileType with fromOrdinal, the counterpart of the toInt
	 * used when building a new row.
	 */
	@NonNull public FileType getFileType() { return FileType.fromOrdinal(fileType.get()); }
	@NonNull public String getHash() { return hash.get(); }
	public void setHash(@Nullable String value) { hash.set(value); }
	public long getSizeBytes() { return sizeBytes.get(); }
	/**
	 * Reads the column at COLUMNS[1], which the public constructor fills from its size argument.
	 */
	public long getTotal() { return torrentId.get(); }
	@NonNull public String getTitle() { return title.get(); }
	public int getPriority() { return priority.get(); }
	public void setPriority(int value) { priority.set(value); }
	/**
	 * Returns the value of the enabled column.
	 */
	public boolean isComplete() { return enabled.get(); }
	@NonNull public String getTag() { return tag.get(); }
	public void setTag(String value) { tag.set(value); }
	public int getFileNumber() { return fileNumber.get(); }
	@NonNull public String getParentPath() { return parentPath.get(); }
	public long getRowId() { return rowId.get(); }
	public int getFlags() { return flags.get(); }
	public long getCreated() { return created.get(); }
	@NonNull public String getLocalPath() { return localPath.get(); }
	public void setLocalPath(@Nullable String value) { localPath.set(value); }
	/**
	 * Returns null whenever findFile yields nothing for the stored local path.
	 */
	@Nullable public File getLocalFile() { return FileUtils.findFile(getLocalPath()); }
	@NonNull public String getMediaName() { return mediaName.get(); }
	@NonNull public InfoHash getState() { return state.get(); }
	void setState(@Nullable InfoHash value) { state.set(value); }

	/**
	 * A plain public field outside the column set, so it is not part of COLUMNS.
	 */
	public boolean modified = false;
}
