/*
 * Wraps one SQLite transaction on a TorrentDatabase, started in the constructor, and writes each
 * inserted, updated or removed entity to its table at once while recording it in a pending map. A
 * failed write rolls the whole transaction back, and later writes are then ignored. commit() ends
 * the transaction. Only a still-active transaction with pending entities marks it successful and
 * hands those entities on: a top-level transaction queues them on the owner's worker, and a nested
 * one merges them into its parent's map.
 */
package app.media2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.Logger2;
import app.ads.request.Taggable;

/** @noinspection unused*/
public final class DbTransaction2 implements Taggable
{
	private final DbTransaction2 parent;
	private final PendingChangeMap pending;
	private boolean active, open;
	@NonNull public final TorrentDatabase owner;

	public DbTransaction2(@NonNull TorrentDatabase database)
	{
		this(database, null);
	}

	DbTransaction2(@NonNull TorrentDatabase database, @Nullable DbTransaction2 transaction)
	{
		this.pending=new PendingChangeMap();
		this.owner=database;
		this.parent=transaction;
		// If beginTransaction fails, both flags start false, so every write is ignored and
		// commit() returns false.
		active = open = database.beginTransaction();
	}
	public long insert(@Nullable Entity entity)
	{
		if (entity == null || isFinished()) {
			return 0;
		}
		DatabaseTable table = owner.getTable(entity.contentType);
		// ensureId must return a positive id for success; a missing table or a result of 0 or less
		// rolls back.
		long result = table == null ? 0 : table.ensureId(entity);
		if (result > 0)
		{
			entity.markAdded();
			pending.put(entity);
		} else {
			rollback();
		}
		return result;
	}

	@NonNull
	public DbTransaction2 remove(@Nullable Entity entity)
	{
		if (entity == null || !active) {
			return this;
		}
		DatabaseTable table = owner.getTable(entity.contentType);
		if (table != null)
		{
			table.deleteEntity(entity);
			entity.markDeleted();
			pending.put(entity);
		}
		else rollback();
		return this;
	}

	@Override
	public String tag() {
		return Logger2.tagOf(this);
	}

	public void logDebug(String message)
	{
		Logger2.logError(this, message);
	}
	/** @return whether successfully closed */
	private boolean finish() {
		// Returns false when already finished, so a second commit or rollback does nothing.
		if (!open) return false;
		open = false;
		boolean merge;
		// Success is marked only when the transaction is still active and has pending entities; a
		// commit with nothing pending ends it unmarked and still returns true.
		merge = active;
		if (merge) {
			merge = hasPending();
		}
		if (!owner.endTransaction(merge))
		{
			active = false;
			merge = false;
		}
		if (merge) {
			if (parent == null) {
				owner.queueEntity(pending);
			}
			else parent.pending.merge(pending);
		} else if (!active) {
			logDebug("endTransaction(): failed");
			return false;
		}
		return true;
	}

	public void rollback()
	{
		if (active)
		{
			// Clearing active first makes finish() end the transaction unmarked and take its
			// failure branch, which logs and returns false.
			active=false;
			finish();
		}
	}

	public boolean commit()
	{
		return finish();
	}

	public boolean isFinished()
	{
		return !active;
	}

	public boolean hasPending()
	{
		return !pending.isEmpty();
	}

	@NonNull
	public DbTransaction2 update(@Nullable Entity entity)
	{
		if (entity == null || !active) {
			return this;
		}
		// An entity that is not yet persisted is skipped without rolling back.
		if (!entity.isPersisted())
		{
			return this;
		}
		DatabaseTable table = owner.getTable(entity.contentType);
		if (table != null)
		{
			if (entity.save(owner))
			{
				pending.put(entity);
				return this;
			}
		}
		rollback();
		return this;
	}
}
