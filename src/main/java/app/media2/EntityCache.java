package app.media2;

import android.util.LongSparseArray;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

final class EntityCache {
	private final HashMap<TableKind, TypeCache> typeCaches = new HashMap<>();

	/**
	 * Every TableKind gets its cache up front, so the null checks below only matter for a null
	 * kind.
	 */
	EntityCache() {
		for (final TableKind t : TableKind.values()) {
			typeCaches.put(t, new TypeCache(t));
		}
	}

	/**
	 * Returns 0 when the kind has no cache or the id is negative; otherwise it returns the block's
	 * read result.
	 */
	int lookup(final TableKind t, final long id, @NonNull final ChangeListener listener, final int age) {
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

	void evict(final TableKind t, final long id, final int hash) {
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
		final TypeCache c = typeCaches.get(r.kind);
		if (c != null) {
			c.applyRecord(r);
		}
	}

	private static class TypeCache {
		final LongSparseArray<CacheBlock> blocks = new LongSparseArray<>();
		private final TableKind type;

		TypeCache(final TableKind t) {
			type = t;
		}

		private CacheBlock findBlock(final long id) {
			synchronized (blocks) {
				return blocks.get(id);
			}
		}

		// Blocks with pending work, preceded by the last block without any
		@NonNull
		private Collection<CacheBlock> snapshotBlocks() {
			final ArrayList<CacheBlock> result = new ArrayList<>();
			CacheBlock clean = null;
			// The list is built under the lock so that flush and refresh run on each block after
			// the lock is released.
			synchronized (blocks) {
				for (int i = 0, c = blocks.size(); i < c; ++i) {
					final CacheBlock e = blocks.valueAt(i);
					if (e.hasPending()) {
						result.add(e);
					} else {
						clean = e;
					}
				}
				if (clean != null) {
					result.add(0, clean);
				}
			}
			return result;
		}

		/**
		 * A block is created on the first fetch of any id of 0 or more and stays until evictBlock
		 * removes it.
		 */
		int fetch(final long id, @NonNull final ChangeListener listener, final int age) {
			if (id >= 0) {
				CacheBlock bb;
				synchronized (blocks) {
					bb = blocks.get(id);
					if (bb == null) {
						bb = new CacheBlock(type, id);
						blocks.put(id, bb);
					}
				}
				return bb.read(listener, age);
			}
			return 0;
		}

		boolean hasPending() {
			synchronized (blocks) {
				for (int i = 0, c = blocks.size(); i < c; ++i) {
					if (blocks.valueAt(i).hasUnflushed()) {
						return true;
					}
				}
				return false;
			}
		}

		void flushBlocks(@NonNull final TorrentDatabase t) {
			for (final CacheBlock e : snapshotBlocks()) {
				e.flush(t);
			}
		}

		void evictBlock(final long id, final int hash) {
			final CacheBlock b = findBlock(id);
			// The block is dropped only when release reports true for the given hash.
			if (b != null && b.release(hash)) {
				synchronized (blocks) {
					blocks.remove(id);
				}
			}
		}

		void refreshBlocks(@NonNull final TorrentDatabase i) {
			for (final CacheBlock e : snapshotBlocks()) {
				e.refresh(i);
			}
		}

		// Notifies the block for the record's id and the block with id 0
		void applyRecord(@NonNull final MediaSection r) {
			final CacheBlock b = findBlock(r.id());
			if (b != null) {
				b.applyRecord(r);
			}
			// Block 0 receives every record of this kind, in addition to the block matching the
			// record's id.
			final CacheBlock w = findBlock(0);
			if (w != null) {
				w.applyRecord(r);
			}
		}
	}
}
