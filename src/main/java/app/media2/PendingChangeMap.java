package app.media2;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Keeps the most recent {@link MediaSection} per item id.
 */
final class PendingChangeMap {
  /**
   * Insertion-ordered; replacing the change for an id keeps that id's original position.
   */
  private final LinkedHashMap<Long, MediaSection> changes = new LinkedHashMap<>();

  private Collection<MediaSection> drain(boolean clear) {
    synchronized (this.changes) {
      // Copied under the lock so callers iterate without holding it.
      Collection<MediaSection> out = new ArrayList<>(this.changes.values());
      if (clear) {
        this.changes.clear();
      }
      return out;
    }
  }

  /** Records the latest change for its item id, replacing any earlier one. */
  void put(@NonNull MediaSection section) {
    long id = section.getId();
    ChangeType changeType = section.getChangeType();
    boolean ignored = ChangeType.IGNORED.equals(changeType);
    synchronized (this.changes) {
      // IGNORED removes any earlier change for the id; NONE leaves the map untouched.
      if (ignored) {
        this.changes.remove(id);
      } else if (!ChangeType.NONE.equals(changeType)) {
        this.changes.put(id, section);
      }
    }
  }

  /** Merges another map in, keeping the newest change per item. */
  void merge(@NonNull PendingChangeMap other) {
    // Merging a map into itself is skipped; the other map is read without being cleared.
    if (other.equals(this)) return;
    for (MediaSection section : other.drain(false)) {
      put(section);
    }
  }

  /** Clears all pending changes and passes each to the given database. */
  void flushTo(@NonNull TorrentDatabase db) {
    // Cleared before delivery, so changes put during delivery wait for the next flush.
    for (MediaSection section : drain(true)) {
      db.applyRecord(section);
    }
  }

  boolean isEmpty() {
    synchronized (this.changes) {
      return this.changes.isEmpty();
    }
  }
}
