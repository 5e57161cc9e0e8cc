/*
 * Runs the app's SQLite store as a reference-counted singleton that owns the open database, the
 * four tables, a worker TaskQueue and a MediaImporter. open() builds an instance and publishes it
 * only after openDatabase has pruned orphan file rows, verified the torrent data and enabled
 * foreign keys. Schema upgrades rebuild each table by renaming it aside, recreating it, copying
 * columns and dropping the old copy. DbTransaction2 objects write through this class and queue
 * their committed entities on the worker, while a static ChangeTracker collects change
 * notifications that are posted to the main thread. shutdown() releases one reference, and only
 * the last one stops the threads and closes the database.
 */
package app.media2;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.FileType;
import app.ads.request.InfoHash;
import app.ads.request.Logger2;
import app.ads.request.MediaType2;
import app.ads.request.Taggable;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/** @noinspection unused*/
public class TorrentDatabase extends SchemaBase implements Taggable
{
	/**
	 * Kept static because executeStatements is static and has no instance to log through.
	 */
	private static final String TAG = Logger2.classTag(TorrentDatabase.class);
	private boolean upgraded;
	public final FileDao fileTable;
	public final MediaTable mediaTable;
	public final MediaLibTable mediaLibTable;
	public final TorrentDao torrentTable;
	private static TorrentDatabase instance;
	private OpenHelper openHelper;
	private final MediaImporter taskScheduler;
	/**
	 * Order matters in onCreate: torrent, file, medialib, then media tables, with every CREATE
	 * TABLE emitted before any index.
	 */
	@NonNull
	private final DatabaseTable[] tables;
	private SQLiteDatabase database;
	/**
	 * Starts at 1 for the creator's own reference; each non-null getInstance call adds one and
	 * each decRefCount removes one.
	 */
	private int refCount = 1;
	private final TaskQueue workerThread = new TaskQueue();
	private final boolean legacyMode;

	protected TorrentDatabase(@NonNull Context context, boolean isLegacy)
	{
		this.legacyMode = isLegacy;
		this.taskScheduler = new MediaImporter(context);
		this.fileTable = new FileDao(this);
		this.mediaTable = new MediaTable(this);
		this.mediaLibTable = new MediaLibTable(this);
		this.torrentTable = new TorrentDao(this);
		this.tables =
			new DatabaseTable[] { torrentTable, fileTable, mediaLibTable, mediaTable };
	}

	/**
	 * Static, so tracked listeners outlive any single instance and are reattached by initialize().
	 */
	private static final ChangeTracker listeners = new ChangeTracker();

	public static void reportChange(ContentType source, int flags)
	{
		listeners.evict(source, flags);
	}

	public static void reportChangeById(ContentType source, long id, int flags)
	{
		listeners.evict(source, id, flags);
	}

	public void logError(Throwable err)
	{
		Logger2.logErrorThrowable(this, err);
	}

	/**
	 * Does nothing while the database is closed. SQLite errors are logged as warnings and not
	 * rethrown, and whereArgs is null, so query_expr must be a complete expression.
	 */
	void deleteRows(@NonNull String tableName, String query_expr)
	{
		SQLiteDatabase db = getDatabase();
		if (db != null) try {
			db.delete(tableName, query_expr, null);
		}
		catch (SQLiteException e) {
			logWarning(e);
		}
	}

	@Override
	public String tag() {
		return Logger2.tagOf(this);
	}

	public void log(String message)
	{
		Logger2.logInfo(this, message);
	}

	public void logWarning(Throwable err)
	{
		Logger2.logWarnThrowable(this, err);
	}
	public static int applyBatch(ContentType target, @NonNull ChangeListener update, int flags)
	{
		// The tracker's count decides whether releaseIfUnused wakes the worker.
		int count = listeners.track(target, update, flags);
		releaseIfUnused(count, flags);
		return count;
	}
	public boolean isLegacyMode()
	{
		return legacyMode;
	}

	/**
	 * wakes the worker queue after a change carrying flag 0x10 was applied
	 * @param count   update count
	 * @param flags   flags
	 */
	private static void releaseIfUnused(int count, int flags)
	{
		// The test is true only when bit 0x10 is set: flags 0x11 gives 16 and passes, while 0x01
		// gives 0 and is skipped. getInstance takes a reference and decRefCount returns it, so the
		// count ends unchanged.
		if (count != 0 && (flags & 0x10) == 16)
		{
			TorrentDatabase db = getInstance();
			if (db != null) {
				db.workerThread.wake();
				db.decRefCount();
			}
		}
	}
	@Nullable
	public static synchronized TorrentDatabase getInstance()
	{
		TorrentDatabase instance = TorrentDatabase.instance;
		if (instance != null)
		{
			instance.adjustRefCount(+1);
		}
		return TorrentDatabase.instance;
	}

	@Nullable
	public static TorrentDatabase open(@NonNull Context context, boolean legacyMode, boolean upgrade)
	{
		// An existing instance is reused with its reference already taken; a new one starts at 1
		// and becomes visible only if openDatabase succeeds.
		TorrentDatabase db = getInstance();
		if (db == null)
		{
			Context applicationContext = context.getApplicationContext();
			db = new TorrentDatabase(applicationContext, legacyMode);
			// On failure openDatabase has already closed its helper, and the object is dropped
			// unpublished.
			if (!db.openDatabase(applicationContext, legacyMode, upgrade))
			{
				db = null;
			}
		}
		return db;
	}

	/**
	 * Called by a top-level DbTransaction2 commit with the entities it changed.
	 */
	void queueEntity(@NonNull PendingChangeMap tracker)
	{
		workerThread.enqueue(tracker);
	}
	public static void initialize(TorrentDatabase instance)
	{
		instance.attachListener();
	}
	private void attachListener()
	{
		listeners.flushAll(this);
	}
	public void pause()
	{
		taskScheduler.queueImport(true);
	}

	public static int applyUpdate(ContentType contentType, long id, @NonNull ChangeListener update, int flags)
	{
		int count = listeners.track(contentType, id, update, flags);
		releaseIfUnused(count, flags);
		return count;
	}

	public void scheduleDelayed(@NonNull InfoHash infoHash, int timeoutMs)
	{
		taskScheduler.queueFileDownloaded(infoHash, timeoutMs);
	}
	public void scheduleTask(@NonNull  InfoHash infoHash, @NonNull Runnable onDataStable)
	{
		taskScheduler.queueFilesDeleted(infoHash, onDataStable);
	}

	/**
	 * Everything runs in one transaction: each torrent is prepared and updated, and missing audio
	 * and video buckets are inserted. Any failed step rolls back the whole batch and makes the
	 * later calls no-ops. The worker is woken after commit so the queued entities are processed.
	 */
	public void syncTorrents()
	{
		Collection<TorrentEntity> torrents = torrentTable.findAll();
		Entity entity;
		DbTransaction2 transaction = new DbTransaction2(this);
		for (TorrentEntity torrent : torrents)
		{
			torrent.prepareForSync();
			transaction.update(torrent);
		}
		if (mediaLibTable.sectionFor(MediaType2.AUDIO) == null)
		{
			entity = new MediaBucket(MediaType2.AUDIO);
			transaction.insert(entity);
		}
		if (mediaLibTable.sectionFor(MediaType2.VIDEO) == null)
		{
			entity = new MediaBucket(MediaType2.VIDEO);
			transaction.insert(entity);
		}
		transaction.commit();
		workerThread.wake();

		// The flag set by an upgrade or downgrade is consumed by the first sync after opening.
		if (upgraded)
		{
			upgraded = false;
		}
	}
	public void resyncFiles()
	{
		// Removes every torrent from queryTorrents in one transaction, and commit queues them as
		// removed.
		DbTransaction2 transaction = new DbTransaction2(this);
		for (TorrentEntity torrent : torrentTable.queryTorrents()) transaction.remove(torrent);
		transaction.commit();
	}
	public void scheduleNow(@NonNull InfoHash infoHash, @NonNull Runnable onComplete)
	{
		taskScheduler.queueFilesMoved(infoHash, onComplete);
	}

	/**
	 * Posts only when the tracker still has pending changes after refreshAll. The main-thread
	 * Handler is created lazily under this object's lock, and nothing is posted if no main Looper
	 * is available.
	 */
	void postMainHandler()
	{
		/* hand pending change notifications to the main thread */
		ChangeTracker l = listeners;
		l.refreshAll(this);
		if (l.hasPending())
		{
			Handler postHandler;
			synchronized (this) {
				postHandler = mainHandler;
				if (postHandler == null)
				{
					Looper mainLooper = Looper.getMainLooper();
					if (mainLooper != null)
					{
						mainHandler = postHandler = new Handler(mainLooper);
					}
				}
			}
			if (postHandler != null)
			{
				postHandler.post(postTask);
			}
		}
	}

	private Handler mainHandler;

	/** @noinspection FieldCanBeLocal*/
	private final Runnable postTask = new ReloadTask(this);

	private boolean dropTable(@NonNull SQLiteDatabase db, @NonNull String tableName)
	{
		// IF EXISTS makes dropping a missing table count as success.
		return executeStatements(db, "DROP TABLE IF EXISTS " + tableName);
	}

	@NonNull
	private static final Integer[] enabledTypeIds;

	static {
		// Collects the int ids of streamable file types in enum order. The slot is length minus
		// the remaining count, so with 3 streamable types they fill slots 0, 1 and 2, and the loop
		// stops once the count reaches 0.
		FileType[] cached = FileType.values();
		int numEnabled = 0; for (FileType ftm : cached)
		{
			if (ftm.streamable) numEnabled++;
		}
		enabledTypeIds = new Integer[numEnabled];
		for (int i, index = 0; index < cached.length && numEnabled > 0; index++) {
			FileType ftm = cached[index];
			if (ftm.streamable) {
				enabledTypeIds[i = (enabledTypeIds.length - numEnabled--)] = FileType.toInt(ftm);
			}
		}
	}

	private boolean tableExists(@NonNull SQLiteDatabase db, @NonNull String tableName)
	{
		final String[] columns = { "name" };
		// tableName is spliced into the selection. The query is limited to one row, and a query
		// error is logged and reported as not existing.
		final String selection = "type='table' AND name='" + tableName + "'";
		boolean exists = false;
		Cursor cursor = null;
		try {
			cursor = db.query("sqlite_master", columns, selection, null, null, null, null, "1");
		}
		catch (SQLException e) {
			logError(e);
		}
		if (cursor != null) {
			if (CursorReader.moveToFirst(cursor)) {
				exists = CursorReader.getCount(cursor) > 0;
			}
			cursor.close();
		}
		return exists;
	}

	/**
	 * releases one reference
	 * @return remaining reference count
	 */
	public int decRefCount() {
		return (adjustRefCount(-1));
	}
	/**
	 * Synchronized on the instance so concurrent increments and decrements are not lost.
	 */
	private synchronized int adjustRefCount(int delta) {
		refCount += delta;
		return refCount;
	}
	/**
	 * Numbers each torrent's file rows 1, 2, 3… in cursor order through setMediaId2, restarting at
	 * 1 for every torrent id. Null rows are skipped without using a number, and the first failed
	 * update stops everything and returns false.
	 */
	private boolean restoreSequenceNumbers()
	{
		boolean result = true;
		for (Long id : torrentTable.loadIds())
		{
			Cursor cursor = fileTable.queryByTorrent(id);
			if (cursor == null) continue; int i = 0;
			do {
				FileEntry file = fileTable.readRow(cursor);
				if (file != null) {
					file.setMediaId2(++i);
					result = fileTable.updateEntity(file);
				}
				if (!result) break;
			} while (CursorReader.moveToNext(cursor));
			cursor.close();
			if (!result) break;
		}
		if (result) log("initialized file sequence numbers");
		return result;
	}

	private boolean upgradeSchema(@NonNull SQLiteDatabase db)
	{
		boolean result;
		// The tables read and write through the stored database, which open sets only later.
		setDatabase(db);
		// File and torrent tables keep their data (migrate true). Medialib and media tables are
		// recreated without copying, and && skips every later step after the first failure.
		result = migrateTable(db, fileTable, true);
		result = result && migrateTable(db, torrentTable, true);
		result = result && migrateTable(db, mediaLibTable, false);
		result = result && migrateTable(db, mediaTable, false);
		result = result && restoreSequenceNumbers();
		if (result) {
			// Run only after a full success, these drop the UpgradeStep and VideoDao tables; their
			// results are ignored.
			recreateTable(db, new UpgradeStep(this));
			recreateTable(db, new VideoDao(this));
		}
		return result;
	}

	private boolean migrateTable(@NonNull SQLiteDatabase db,
		@NonNull DatabaseTable table, boolean migrate)
	{
		String tableName = table.tableSpec.key;
		// The old copy is named after the previous schema version: with VERSION 5, table T is
		// renamed to T_v4.
		String tempName = (tableName + "_v" + (VERSION-1));
		String dropIndex = table.dropIndexSql();
		boolean savedName = false, result = true;
		// Existing indexes are dropped first so createTables can create them again on the new
		// table.
		if (!TextUtils.isEmpty(dropIndex)) {
			if (!(result = executeStatements(db, dropIndex)))
			{
				return result;
			}
		}
		if (tableExists(db, tableName)) {
			if (!(result = renameTable(db, tableName, tempName)))
			{
				return result;
			}
			savedName = true;
		} else if (migrate) {
			return false;
		}
		if ((result = createTables(db, table)) && migrate) {
			String names = null; Cursor cursor = null;
			try {
				// Reading one row exposes the old table's column names. An empty old table leaves
				// names null but does not fail, so nothing is copied.
				cursor = db.query(tempName, null, null, null, null, null, null, "1");
			}
			catch (Exception e) {
				logError(e);
			}
			if (cursor != null) {
				if (CursorReader.moveToFirst(cursor)) {
					try {
						names = table.selectedColumns(cursor.getColumnNames());
					}
					catch (Exception ignored) {}
					// A row exists but no copy list could be built, so the migration fails.
					if (names == null) result = false;
				}
				cursor.close();
			} else {
				result = false;
			}
			if (names != null) result = executeStatements(db, "INSERT INTO " +
				tableName + " (" + names + ") SELECT " + names + " FROM " + tempName);
		}
		// On success the old copy is dropped; on failure the new table is dropped and the old one
		// renamed back, with both restore results ignored.
		if (savedName) {
			if (result) {
				result = dropTable(db, tempName);
			} else {
				dropTable(db, tableName);
				renameTable(db, tempName, tableName);
			}
		}
		return result;
	}

	private boolean renameTable(@NonNull SQLiteDatabase db,
			@NonNull String oldName, @NonNull String newName)
	{
		return executeStatements(db, "ALTER TABLE " + oldName + " RENAME TO " + newName);
	}
	private static boolean executeStatements(@NonNull SQLiteDatabase database, @NonNull String statements)
	{
		boolean success = false;
		for (String stmt : statements.split("\n"))
		{
			if (TextUtils.isEmpty(stmt)) continue;
			try {
				database.execSQL(stmt);
				success = true;
			}
			catch (SQLiteException e) {
				success = false;
				Logger2.printErrorThrowable(TAG, e);
			}
			if (!success) return false;
		}
		return success;
	}

	private boolean openDatabase(@NonNull Context context, boolean legacyMode, boolean upgrade)
	{
		log("openDatabase()");
		SQLiteDatabase db = getDatabase();
		// Opening an already-open object is refused, so open() only ever opens fresh instances.
		if (db != null || openHelper != null) {
			log("openDatabase() -> false");
			return false;
		}
		OpenHelper helper;
		openHelper = helper = new OpenHelper(context, legacyMode);
		// getWritableDatabase runs the helper's create, upgrade or downgrade callbacks, whose
		// SQLiteExceptions are caught here.
		boolean result = false; try {
			db = helper.getWritableDatabase();
			if (db != null && db.isOpen()) result = true;
		}
		catch (Exception e) {
			logError(e);
		}
		if (result) {
			setDatabase(db);
			log("beginning integrity check");
			result = beginTransaction();
		}
		if (result) {
			log("pruning orphaned file entities");
			// Deletes file rows whose torrent column matches no torrent _id, inside a committed
			// transaction, before foreign keys are enabled so the orphans cannot block that.
			deleteRows(fileTable.tableSpec.key, quoteIdentifier("torrent")
				+ " NOT IN (SELECT " + quoteIdentifier("_id") + " FROM " + torrentTable.tableSpec.key + ")");
			result = endTransaction(result);
			log("checked transaction integrity: " + result);
		}
		if (result) {
			log("checking data integrity");
			try {
				torrentTable.verify(null);
				log("checked data integrity, enabling constraints");
				db.setForeignKeyConstraintsEnabled(true);
				log("enabled constraints");
			}
			catch (Exception e) {
				result = false;
				logError(e);
			}
		}
		// The instance is published only on full success; the worker and importer start
		// afterwards.
		if (result) {
			synchronized (TorrentDatabase.class)
			{
				instance = this;
			}
			workerThread.start();
			// result is true here, so an upgrade request sets the flag; otherwise any value set by
			// onUpgrade or onDowngrade stands.
			if (upgrade) upgraded = result;
			taskScheduler.start();
		} else {
			// Any failed step releases the database and helper so this object holds nothing open.
			closeDatabase();
		}
		log("openDatabase() -> " + result);
		return result;
	}

	private synchronized void setDatabase(SQLiteDatabase database)
	{
		this.database = database;
	}

	private class OpenHelper extends SQLiteOpenHelper
	{
		private final boolean isLegacy;
		OpenHelper(Context context, boolean isLegacy) {
			super(context, "torrent.db", null, VERSION);
			this.isLegacy = isLegacy;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			boolean result = createTables(db, tables);
			if (!result) {
				throw new SQLiteException("failed to create database");
			}
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String version = " database from v" + versionLabel(oldVersion) + " to v" + versionLabel(newVersion);
			boolean result = upgradeSchema(db);
			if (!result) {
				throw new SQLiteException("failed to upgrade" + version);
			}
			upgraded = true;
			log("upgraded" + version);
		}
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			String version = " database from v" + versionLabel(oldVersion) + " to v" + versionLabel(newVersion);
			// A downgrade is accepted only in legacy mode and runs the same rebuild as an upgrade;
			// otherwise it throws.
			boolean result = isLegacy && upgradeSchema(db);
			if (!result) {
				throw new SQLiteException("failed to downgrade" + version);
			}
			upgraded = true;
			log("downgraded" + version);
		}
	}

	synchronized SQLiteDatabase getDatabase()
	{
		return database;
	}

	/** @noinspection BooleanMethodIsAlwaysInverted*/
	boolean beginTransaction()
	{
		boolean result;
		try {
			SQLiteDatabase db = getDatabase();
			if (result = (db != null)) {
				db.beginTransaction();
			}
		}
		catch (Exception e) {
			result = false;
			logError(e);
		}
		return result;
	}

	/** @noinspection BooleanMethodIsAlwaysInverted*/
	boolean endTransaction(boolean mark)
	{
		boolean result;
		try {
			SQLiteDatabase db = getDatabase();
			if (result = (db != null)) {
				if (mark) db.setTransactionSuccessful();
				db.endTransaction();
			}
		}
		catch (Exception e) {
			result = false;
			logError(e);
		}
		return result;

	}

	void applyRecord(@NonNull MediaSection lof)
	{
		listeners.applyRecord(lof);
	}

	@NonNull
	public DbTransaction2 newTransaction()
	{
		return new DbTransaction2(this);
	}

	public static void shutdown()
	{
		TorrentDatabase instance;
		synchronized (TorrentDatabase.class)
		{
			instance = TorrentDatabase.instance;
		}
		if (instance == null) return;
		// Only the holder of the last reference goes on; each earlier call just returns its
		// reference.
		if (instance.decRefCount() > 0) return;

		// Each thread gets up to two seconds (2000 ms) to stop before the singleton is cleared and
		// the database closed.
		long timeout = TimeUnit.SECONDS.toMillis(2);
		instance.taskScheduler.shutdownAndJoin(timeout);
		instance.workerThread.shutdownAndJoin(timeout);
		synchronized (TorrentDatabase.class) {
			// The singleton is cleared only if it still points at this instance.
			if (TorrentDatabase.instance == instance)
			{
				TorrentDatabase.instance = null;
			}
		}
		instance.closeDatabase();
	}

	private void closeDatabase()
	{
		// The database is cleared before the helper closes, so getDatabase returns null to other
		// threads from that point on.
		setDatabase(null);
		OpenHelper helper = openHelper;
		if (helper != null) { helper.close();
			openHelper = null; }
	}

	/** Create all tables and indexes */
	private static boolean createTables(@NonNull SQLiteDatabase db,
		@NonNull DatabaseTable... table)
	{
		// Null entries are skipped, and all table statements come before all index statements so
		// every index refers to an existing table.
		final StringBuilder sb = new StringBuilder();
		for (DatabaseTable t : table) {
			if (t != null) {
				sb.append(t.createTableSql());
			}
		}
		for (DatabaseTable t : table) {
			if (t != null) {
				sb.append(t.createIndexSql());
			}
		}
		return executeStatements(db, sb.toString());
	}

	/** Drop indices for a table then drop the table itself */
	private void recreateTable(@NonNull SQLiteDatabase db, @NonNull DatabaseTable step)
	{
		// Both results are ignored, so a missing table or empty index SQL does not stop the
		// caller.
		executeStatements(db, step.dropIndexSql());
		dropTable(db, step.tableSpec.key);
	}

	public void fillFileId(@NonNull DbTransaction2 transaction,
						@NonNull TorrentEntity entity)
	{
		// The file id is looked up only when it is 0, but the entity is updated in the transaction
		// either way.
		if (entity.getFileId() == 0)
		{
			BaseMediaRecord file = fileTable.findMediaFile(entity.getId());
			if (file != null)
			{
				entity.setFileId(file.getMediaId());
			}
		}
		transaction.update(entity);
	}

	DatabaseTable<? extends Entity> getTable(ContentType which)
	{
		// Unlisted types give null, which makes DbTransaction2 roll back on insert, update or
		// remove.
		return switch (which)
		{
			case FILE -> fileTable;
			case MEDIA -> mediaTable;
			case MEDIALIB -> mediaLibTable;
			case TORRENT -> torrentTable;
			default -> null;
		};
	}
}
