package app.media2;

import androidx.annotation.NonNull;

/**
 * Registers change listeners per content type or row and passes changes on to an
 * {@link EntityCache}.
 */
final class ChangeTracker {
  /**
   * All registrations and pending changes of this tracker live in this cache.
   */
  private final EntityCache cache = new EntityCache();

  ChangeTracker() {
  }

  /**
   * Registers for changes to a single row and returns the registration id, or 0 when the row id
   * is not positive.
   */
  int track(ContentType type, long id, @NonNull ChangeListener listener, int notify) {
    // Row ids must be positive because 0 means the whole type; 0 returned here means nothing was
    // registered.
    return id > 0 ? this.cache.lookup(type, id, listener, notify) : 0;
  }

  /** Registers for changes to the whole content type. */
  int track(ContentType type, @NonNull ChangeListener listener, int notify) {
    // Row id 0 selects the whole-type registration.
    return this.cache.lookup(type, 0, listener, notify);
  }

  /** Whether the cache has changes awaiting a flush. */
  boolean hasPending() {
    return this.cache.hasPending();
  }

  /**
   * Flushes pending changes into the given database.
   */
  void flushAll(@NonNull TorrentDatabase db) {
    this.cache.flushAll(db);
  }

  /**
   * Removes the registration with the given id from the whole content type.
   */
  void evict(ContentType type, int id) {
    // A non-positive id, such as the 0 from a rejected track call, is ignored.
    if (id > 0) this.cache.evict(type, 0, id);
  }

  /** Removes the registration with the given id from a single row. */
  void evict(ContentType type, long entityId, int id) {
    // entityId 0 is accepted, so this overload can also evict a whole-type registration.
    if (id > 0 && entityId >= 0) this.cache.evict(type, entityId, id);
  }

  /**
   * Delivers the pending notifications using the given database.
   */
  void refreshAll(@NonNull TorrentDatabase db) {
    this.cache.refreshAll(db);
  }

  /**
   * Passes a change record on to the cache.
   */
  void applyRecord(@NonNull MediaSection section) {
    // Row and type matching happen in the cache, not here.
    this.cache.applyRecord(section);
  }
}
