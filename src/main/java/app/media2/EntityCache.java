/*
 * Keeps, for each content type, a table of change dispatchers keyed by record id, so listeners can
 * follow one record or, through id 0, every record of a type. lookup creates a dispatcher on first
 * use and registers the listener, while evict unregisters by hash and drops the dispatcher when
 * unregister returns true. applyRecord routes a changed record to its own dispatcher and to the
 * id-0 one. flushAll and refreshAll walk a snapshot of each type's dispatchers, so flush and
 * dispatch run outside the table's lock.
 */
package app.media2;

import android.util.LongSparseArray;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

final class EntityCache {
	/**
	 * Filled once in the constructor; no other code adds or removes entries.
	 */
	private final HashMap<ContentType, TypeCache> typeCaches = new HashMap<>();

	/**
	 * Every ContentType gets its cache up front, so the null checks below only matter for a null
	 * kind.
	 */
	EntityCache() {
		for (final ContentType t : ContentType.values()) {
			typeCaches.put(t, new TypeCache(t));
		}
	}

	/**
	 * Returns whatever the dispatcher's register returns, or 0 when the type has no cache or the
	 * id is negative.
	 */
	int lookup(final ContentType t, final long id, @NonNull final ChangeListener listener, final int age) {
		final TypeCache block = typeCaches.get(t);
		return block == null ? 0 : block.fetch(id, listener, age);
	}

	boolean hasPending() {
		for (final TypeCache e : typeCaches.values()) {
			if (e.hasPending()) {
				return true;
			}
		}
		return false;
	}

	void flushAll(@NonNull final TorrentDatabase i) {
		for (final TypeCache e : typeCaches.values()) {
			e.flushBlocks(i);
		}
	}

	void evict(final ContentType t, final long id, final int hash) {
		final TypeCache c = typeCaches.get(t);
		if (c != null)
		{
			c.evictBlock(id, hash);
		}
	}

	void refreshAll(@NonNull final TorrentDatabase i) {
		for (final TypeCache e : typeCaches.values()) {
			e.refreshBlocks(i);
		}
	}

	void applyRecord(@NonNull final MediaSection r) {
		final TypeCache c = typeCaches.get(r.contentType);
		if (c != null) {
			c.applyRecord(r);
		}
	}

	/**
	 * Dispatchers for one content type; blocks is guarded by synchronizing on itself.
	 */
	private static class TypeCache {
		final LongSparseArray<ChangeDispatcher> blocks = new LongSparseArray<>();
		private final ContentType type;

		TypeCache(final ContentType t) {
			type = t;
		}

		private ChangeDispatcher findBlock(final long id) {
			synchronized (blocks) {
				return blocks.get(id);
			}
		}

		// Every block: those without held-back batches first, then those with some
		@NonNull
		private Collection<ChangeDispatcher> snapshotBlocks() {
			final ArrayList<ChangeDispatcher> result = new ArrayList<>();
			final ArrayList<ChangeDispatcher> clean = new ArrayList<>();
			synchronized (blocks) {
				for (int i = 0, c = blocks.size(); i < c; ++i) {
					final ChangeDispatcher e = blocks.valueAt(i);
					if (e.hasPending()) {
						result.add(e);
					} else {
						clean.add(e);
					}
				}
				result.addAll(0, clean);
			}
			return result;
		}

		/**
		 * Find-or-create happens in one locked step so callers for the same id share one
		 * dispatcher; registering happens after the lock is released.
		 */
		int fetch(final long id, @NonNull final ChangeListener listener, final int age) {
			if (id >= 0) {
				ChangeDispatcher bb;
				synchronized (blocks) {
					bb = blocks.get(id);
					if (bb == null) {
						bb = new ChangeDispatcher(type, id);
						blocks.put(id, bb);
					}
				}
				return bb.register(listener, age);
			}
			return 0;
		}

		boolean hasPending() {
			synchronized (blocks) {
				for (int i = 0, c = blocks.size(); i < c; ++i) {
					if (blocks.valueAt(i).hasPending()) {
						return true;
					}
				}
				return false;
			}
		}

		/**
		 * Uses a snapshot, so flush runs without the blocks lock and dispatchers added meanwhile
		 * wait for the next flush.
		 */
		void flushBlocks(@NonNull final TorrentDatabase t) {
			for (final ChangeDispatcher e : snapshotBlocks()) {
				e.flush(t);
			}
		}

		/**
		 * The dispatcher is removed only when unregister returns true; otherwise it stays in the
		 * table.
		 */
		void evictBlock(final long id, final int hash) {
			final ChangeDispatcher b = findBlock(id);
			if (b != null && b.unregister(hash)) {
				synchronized (blocks) {
					blocks.remove(id);
				}
			}
		}

		void refreshBlocks(@NonNull final TorrentDatabase i) {
			for (final ChangeDispatcher e : snapshotBlocks()) {
				e.dispatchPending(i);
			}
		}

		// Notifies the block for the record's id and the block with id 0
		void applyRecord(@NonNull final MediaSection r) {
			// When the record's id is 0, both lookups find the same dispatcher, so it receives the
			// change twice.
			final ChangeDispatcher b = findBlock(r.getId());
			if (b != null) {
				b.onChange(r);
			}
			final ChangeDispatcher w = findBlock(0);
			if (w != null) {
				w.onChange(r);
			}
		}
	}
}
