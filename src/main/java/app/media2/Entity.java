/*
 * Base for database-backed records whose column values live in typed property objects that
 * subclasses register, tracking which columns changed and how the record moved through add, update
 * and delete. bindCursor fills the registered properties from consecutive cursor columns, and
 * fillValues copies them all into ContentValues. When a property reports a change through
 * onValueChanged, its column is marked dirty and its value is staged in pendingValues. save clears
 * that staging and the changed bit under the entity's lock, then asks the table to write the
 * entity only if something was staged.
 */
package app.media2;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.ads.request.Logger2;
import app.ads.request.Taggable;

import java.util.ArrayList;

public abstract class Entity extends MediaSection implements Taggable {
	/**
	 * Values of the columns changed since the last save, as each property's writeValue puts them.
	 * Its size decides whether save writes at all, and markUpdated empties it.
	 */
	private final ContentValues pendingValues = new ContentValues();
	/**
	 * Properties in registration order, which is the order bindCursor reads cursor columns and
	 * fillValues writes them.
	 */
	private final ArrayList<ColumnValue> properties = new ArrayList<>();
	// bit 1: changed since the last save, bit 2: the last changes were saved
	private long dirtyFlags;

	protected Entity(@NonNull final ContentType type, final long id) {
		super(type);
		setEntityId(id);
	}

	/**
	 * Called from save: drops the changed bit, sets the saved bit and empties pendingValues. The
	 * per-column bits stay until the next change replaces them. An entity already DELETED or
	 * IGNORED keeps its state and only logs.
	 */
	private void markUpdated() {
		synchronized (this) {
			dirtyFlags = TorrentUtils.setBits(TorrentUtils.clearBits(dirtyFlags, 1L), 2L);
			if (changeType != ChangeType.DELETED && changeType != ChangeType.IGNORED) {
				// An insert stays ADDED through the updates of its own transaction.
				changeType = changeType == ChangeType.ADDED ? ChangeType.ADDED : ChangeType.UPDATED;
			} else {
				logError(contentType + " entity #" + entityId + " committed an update after it was " + changeType);
			}
			pendingValues.clear();
		}
	}

	/**
	 * Maps a column's storage type to a property class. BIGINT, KEY and REF share the long-valued
	 * RefProperty, ENUM, INT and SMALLINT share IntProperty, and TEXT and UTEXT share
	 * TextProperty. A type with no case is logged and yields null.
	 */
	private ColumnValue createProperty(@NonNull final ColumnDef column) {
		switch (column.type) {
			case BOOL:
				return new BoolProperty(column.index);
			case BIGINT:
				return new RefProperty(column.index);
			case ENUM:
				return new IntProperty(column.index);
			case HASH:
				return new HashProperty(column.index);
			case INT:
				return new IntProperty(column.index);
			case KEY:
				return new RefProperty(column.index);
			case REAL:
				return new RealProperty(column.index);
			case REF:
				return new RefProperty(column.index);
			case SMALLINT:
				return new IntProperty(column.index);
			case TEXT:
				return new TextProperty(column.index);
			case TIME:
				return new TimeProperty(column.index);
			case UTEXT:
				return new TextProperty(column.index);
		}
		logInfo("unknown column type: " + column.type);
		return null;
	}

	/**
	 * Records a change to one column. If a save ran since the last change (saved bit set), the
	 * flags restart from just this column's bit plus the changed bit, and the change type returns
	 * to NONE; otherwise the bits are OR-ed in. For example, two changes to different columns
	 * after a save leave both column bits and the changed bit set, with the saved bit gone. A
	 * change after deletion is logged but still recorded.
	 */
	private void markChanged(final int columnId) {
		synchronized (this) {
			if (changeType == ChangeType.DELETED || changeType == ChangeType.IGNORED) {
				logError(contentType + " entity #" + entityId + " changed " + Columns.nameOf(columnId) + " after it was " + changeType);
			}
			final long flag = Columns.bitOf(columnId) | 1L;
			if (TorrentUtils.hasBits(dirtyFlags, 2L)) {
				dirtyFlags = flag;
				changeType = ChangeType.NONE;
			} else {
				dirtyFlags = TorrentUtils.setBits(dirtyFlags, flag);
			}
		}
	}

	/**
	 * A null from createProperty is not added, so an unknown column type takes no slot and every
	 * later property reads one cursor column earlier in bindCursor.
	 */
	private ColumnValue registerProperty(@NonNull final ColumnDef column) {
		final ColumnValue result = createProperty(column);
		if (result != null) {
			properties.add(result);
		}
		return result;
	}

	/**
	 * Reads one cursor column per registered property, starting at offset and moving right, so the
	 * query's column order must match registration order.
	 */
	protected void bindCursor(@NonNull final Cursor cursor, int offset) {
		for (final ColumnValue e : properties) {
			e.readValue(cursor, offset++);
		}
	}

	void markAdded() {
		synchronized (this) {
			changeType = ChangeType.ADDED;
		}
	}

	/**
	 * An entity still marked ADDED becomes IGNORED rather than DELETED.
	 */
	void markDeleted() {
		synchronized (this) {
			changeType = changeType == ChangeType.ADDED ? ChangeType.IGNORED : ChangeType.DELETED;
		}
	}

	void assignId(final long id) {
		setEntityId(id);
	}

	void onReset() {
	}

	boolean save(@NonNull final TorrentDatabase db) {
		final int pending;
		synchronized (this) {
			// Read before markUpdated, which clears pendingValues.
			pending = pendingValues.size();
			markUpdated();
		}
		// With nothing pending, the table is not touched and false is returned; markUpdated runs
		// in every case and clears the pending values before the write, so a change made during
		// the write stays pending for the next save.
		final boolean result = pending > 0 && db.getTable(contentType).updateEntity(this);
		return result;
	}

	void fillValues(@NonNull final ContentValues values) {
		for (final ColumnValue e : properties) {
			e.writeValue(values);
		}
	}

	public void logError(final String message) {
		Logger2.logWarn(this, message);
	}

	/**
	 * Registers a property for the column and returns it typed. The column type must map to
	 * BoolProperty (BOOL), or the cast fails. For an unknown type the shared default constant is
	 * returned instead; it is not registered, so it is never bound or saved.
	 */
	@NonNull
	protected BoolColumn getBoolProperty(@NonNull final ColumnDef column) {
		final ColumnValue result = registerProperty(column);
		return result == null ? BoolColumn.DEFAULT_BOOL : (BoolColumn) result;
	}

	/**
	 * Same pattern for REAL columns, falling back to FloatColumn.DEFAULT_FLOAT.
	 */
	@NonNull
	protected FloatColumn getRealProperty(@NonNull final ColumnDef column) {
		final ColumnValue result = registerProperty(column);
		return result == null ? FloatColumn.DEFAULT_FLOAT : (FloatColumn) result;
	}

	/**
	 * Accepts ENUM, INT and SMALLINT columns.
	 */
	@NonNull
	protected IntColumn getIntProperty(@NonNull final ColumnDef column) {
		final ColumnValue result = registerProperty(column);
		return result == null ? IntColumn.DEFAULT_INT : (IntColumn) result;
	}

	/**
	 * Accepts BIGINT, KEY and REF columns.
	 */
	@NonNull
	protected LongColumn getRefProperty(@NonNull final ColumnDef column) {
		final ColumnValue result = registerProperty(column);
		return result == null ? LongColumn.UNSET_ID : (LongColumn) result;
	}

	/**
	 * Accepts TEXT and UTEXT columns.
	 */
	@NonNull
	protected TextColumn getTextProperty(@NonNull final ColumnDef column) {
		final ColumnValue result = registerProperty(column);
		return result == null ? TextColumn.DEFAULT_TEXT : (TextColumn) result;
	}

	@Override
	public String tag() {
		return Logger2.tagOf(this);
	}

	/**
	 * Accepts TIME columns.
	 */
	@NonNull
	protected TimeColumn getTimeProperty(@NonNull final ColumnDef column) {
		final ColumnValue result = registerProperty(column);
		return result == null ? TimeColumn.UNSET : (TimeColumn) result;
	}

	/**
	 * Accepts HASH columns.
	 */
	@NonNull
	protected HashColumn getHashProperty(@NonNull final ColumnDef column) {
		final ColumnValue result = registerProperty(column);
		return result == null ? HashColumn.UNSET : (HashColumn) result;
	}

	public void logWarn(final String message) {
		Logger2.logDebug(this, message);
	}

	public void logInfo(final String message) {
		Logger2.logError(this, message);
	}

	/**
	 * True while the changed bit is set, that is, a change was recorded and no save has run since.
	 */
	boolean isPersisted() {
		synchronized (this) {
			return TorrentUtils.hasBits(dirtyFlags, 1L);
		}
	}

	/**
	 * Writes the inherited id without taking the entity's lock.
	 */
	void setEntityId(final long id) {
		entityId = id;
	}

	/**
	 * Each property class below reacts to a new value in the same way. It marks its column dirty
	 * under the entity's lock, then stages the value into pendingValues for save.
	 */
	private class HashProperty extends HashColumn {

		HashProperty(final int columnIndex) {
			super(columnIndex);
		}

		@Override
		protected void onValueChanged() {
			// Marking first means a change right after a save resets the flags before the new
			// value is staged.
			markChanged(index);
			writeValue(pendingValues);
		}
	}

	private class TimeProperty extends TimeColumn {

		TimeProperty(final int columnIndex) {
			super(columnIndex);
		}

		@Override
		protected void onValueChanged() {
			markChanged(index);
			writeValue(pendingValues);
		}
	}

	private class TextProperty extends TextColumn {

		TextProperty(final int columnIndex) {
			super(columnIndex);
		}

		@Override
		protected void onValueChanged() {
			markChanged(index);
			writeValue(pendingValues);
		}
	}

	private class RealProperty extends FloatColumn {

		RealProperty(final int columnIndex) {
			super(columnIndex);
		}

		@Override
		protected void onValueChanged() {
			markChanged(index);
			writeValue(pendingValues);
		}
	}

	private class RefProperty extends LongColumn {

		RefProperty(final int columnIndex) {
			super(columnIndex);
		}

		@Override
		protected void onValueChanged() {
			markChanged(index);
			writeValue(pendingValues);
		}
	}

	private class IntProperty extends IntColumn {

		IntProperty(final int columnIndex) {
			super(columnIndex);
		}

		@Override
		protected void onValueChanged() {
			markChanged(index);
			writeValue(pendingValues);
		}
	}

	private class BoolProperty extends BoolColumn {

		BoolProperty(final int columnIndex) {
			super(columnIndex);
		}

		@Override
		protected void onValueChanged() {
			markChanged(index);
			writeValue(pendingValues);
		}
	}
}
