package app.media2;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.ads.request.Logger2;
import app.ads.request.Taggable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fan-out point for change notifications of one content type, or of one row of it.
 * <p>
 * Listeners {@link #register} with flags selecting the notifications they want. Changes
 * passed to {@link #onChange} are coalesced and delivered by {@link #dispatchPending};
 * batches holding notifications that a listener asked to defer are kept until
 * {@link #flush(TorrentDatabase)}.
 * <p>
 * Change flags: 1 added, 4 deleted, 8 updated. Slot flags: 1 row added, 2 row updated,
 * 4 row deleted, 8 entity updated, 16 refresh requested, 32 entities, 64 table, 128 ids,
 * 256 defer.
 */
class ChangeDispatcher implements Taggable {

  /**
   * Latest coalesced change; flags collects the change bits of everything coalesced into it until
   * dispatchPending resets both.
   */
  private MediaSection pending;
  private final ArrayList<Batch> batches = new ArrayList<>();
  private final Registry registry = new Registry();
  private final ContentType contentType;
  private final boolean wholeTable;
  private final long id;
  private int flags = 0;

  /**
   * All bits of target must be set; for the single-bit targets used here this is a plain bit test.
   */
  private static boolean hasFlag(int source, int target) {
    return (source & target) == target;
  }

  static boolean isIgnorable(ChangeType changeType) {
    return ChangeType.NONE.equals(changeType) || ChangeType.IGNORED.equals(changeType);
  }

  /**
   * Delivers the notifications of a batch to its listeners, loading the entities or ids they
   * need from the database at most once. When {@code ignored} is set, data missing from the
   * batch is loaded and notifications for listeners with the defer flag are held back.
   * Returns {@code true} if any notification was held back.
   */
  private boolean process(@NonNull TorrentDatabase db, @NonNull Batch batch, boolean ignored) {
    boolean added = hasFlag(batch.flags, 1);
    boolean deleted = hasFlag(batch.flags, 4);
    boolean updated = hasFlag(batch.flags, 8);

    // Entity / whole-list objects are loaded at most once per batch and fanned out
    // to every listener that wants them.
    boolean needsList = ignored && batch.entities == null;
    boolean needsEntity = ignored && batch.entity == null;
    boolean needsIds = ignored && batch.ids == null;

    boolean deferred = false;

    for (Slot n : batch.slots) {
      boolean rowAdded = added && hasFlag(n.flags, 1);
      boolean rowUpdated = updated && hasFlag(n.flags, 2);
      boolean rowDeleted = deleted && hasFlag(n.flags, 4);
      boolean entityUpdated = updated && hasFlag(n.flags, 8);
      boolean refreshRequested = hasFlag(n.flags, 16);
      boolean wantEntities = hasFlag(n.flags, 32);
      boolean wantTable = hasFlag(n.flags, 64);
      boolean wantIds = hasFlag(n.flags, 128);
      boolean wantTableOrIds = wantTable || wantIds;
      boolean tableNeedsWork =
              wholeTable && (refreshRequested || rowAdded || rowUpdated || rowDeleted);
      // Deferral applies only on the first pass; flush delivers everything regardless of flag 256.
      boolean tableDeferred = ignored && hasFlag(n.flags, 256);
      ChangeListener callback = n.listener;
      // Only a whole-table dispatcher gets here; any add, update, delete or refresh becomes a
      // list-level notification.
      if (tableNeedsWork) {
        if (wantEntities) {
          if (needsList) {
            DatabaseTable table = db.getTable(contentType);
            if (table != null) {
              // needsList is cleared even when the table is missing, so later slots use the same,
              // possibly empty, list.
              batch.entities = table.findAll();
            }
            needsList = false;
          }
          if (batch.entities == null) {
            batch.entities = new ArrayList<>();
          }
          if (tableDeferred) {
            deferred = true;
          } else {
            callback.onItemsLoaded(contentType, batch.entities);
          }
        }
        if (wantIds) {
          if (needsIds) {
            DatabaseTable table = db.getTable(contentType);
            if (table != null) {
              batch.ids = table.loadIds();
            }
            needsIds = false;
          }
          if (batch.ids == null) {
            batch.ids = new ArrayList<>();
          }
          if (tableDeferred) {
            deferred = true;
          } else {
            callback.onItemsChanged(contentType, batch.ids);
          }
        }
        if (wantTable) {
          if (!tableDeferred) {
            callback.onTypeCleared(contentType);
          } else {
            deferred = true;
          }
        }
      } else if (rowDeleted && wantTableOrIds) {
        if (tableDeferred) {
          deferred = true;
        } else {
          callback.onItemRemoved(contentType, batch.id);
        }
      }
      // An entity update (slot flag 8) triggers row work on any dispatcher; add, update and
      // refresh only on a row dispatcher.
      boolean rowNeedsWork =
              entityUpdated
                      || ((rowAdded || rowUpdated || refreshRequested) && !wholeTable);
      if (rowNeedsWork) {
        if (wantEntities) {
          if (needsEntity) {
            DatabaseTable table = db.getTable(contentType);
            if (table != null) {
              batch.entity = table.findById(batch.id);
            }
            needsEntity = false;
          }
          Entity entity = batch.entity;
          if (entity == null) {
            // The entity callbacks are skipped, but the id callbacks below still fire.
            logWarn("failed to find: " + contentType + " #" + batch.id);
          } else {
            if (rowAdded) {
              if (tableDeferred) {
                deferred = true;
              } else {
                callback.onSectionAdded(entity);
              }
            }
            if (refreshRequested || entityUpdated) {
              if (tableDeferred) {
                deferred = true;
              } else {
                callback.onSectionUpdated(batch.entity);
              }
            }
          }
        }
        if (wantTableOrIds) {
          if (rowAdded) {
            if (tableDeferred) {
              deferred = true;
            } else {
              callback.onItemAdded(contentType, batch.id);
            }
          }
          if (refreshRequested || entityUpdated) {
            if (tableDeferred) {
              deferred = true;
            } else {
              callback.onItemUpdated(contentType, batch.id);
            }
          }
        }
      }
      // The refresh request is cleared once nothing was held back.
      if (!deferred && refreshRequested) {
        // Mutates the shared slot in the registry, so batchFor(id, flags) stops producing batches
        // for it.
        n.flags &= ~16;
      }
    }
    return deferred;
  }

  private void setPending(@NonNull MediaSection section, ChangeType changeType) {
    pending = section;
    // onChange passes only non-ignorable types; any other value clears all collected flags.
    switch (changeType) {
      case ADDED:
        flags |= 1;
        break;
      case DELETED:
        flags |= 4;
        break;
      case UPDATED:
        flags |= 8;
        break;
      default:
        flags = 0;
        break;
    }
  }

  private static class Slot {
    /**
     * Mutable because process clears the refresh bit after delivery.
     */
    int flags;
    @NonNull
    final ChangeListener listener;
    Slot(@NonNull ChangeListener listener, int flags) {
      this.flags = flags;
      this.listener = listener;
    }
  }

  /**
   * Registry that tracks registered listeners and their slot flags.
   */
  private static class Registry {
    private int nextId;
    private final SparseArray<Slot> slots = new SparseArray<>();

    synchronized int register(@NonNull ChangeListener fn, int flags) {
      while (this.slots.get(++this.nextId) != null);
      this.slots.put(this.nextId, new Slot(fn, flags));
      return this.nextId;
    }

    /**
     * Returns a batch for the row id if any listener requested a refresh, else {@code null}.
     */
    synchronized Batch batchFor(long id, int flags) {
      // A batch without a pending change exists only when some listener still has the refresh bit
      // set.
      for (int i = 0, end = this.slots.size(); i < end; i++) {
        int notify = this.slots.valueAt(i).flags;
        if (hasFlag(notify, 16)) {
          return new Batch(id, flags, this.slots);
        }
      }
      return null;
    }

    synchronized Batch batchFor(@NonNull MediaSection section, int flags) {
      return new Batch(section, flags, this.slots);
    }

    synchronized boolean isEmpty() {
      return this.slots.size() == 0;
    }

    synchronized boolean unregister(int id) {
      this.slots.remove(id);
      if (isEmpty()) {
        // With no listeners left, ids restart at 1.
        this.nextId = 0;
        return true;
      }
      return false;
    }
  }

  /**
   * The listeners selected for one change. {@code entities}, {@code entity} and {@code ids}
   * are loaded lazily by {@link #process}.
   */
  private static class Batch {
    /**
     * Slots are copied at creation, so later registrations miss this batch, but flag changes to a
     * copied slot are shared.
     */
    final ArrayList<Slot> slots = new ArrayList<>();
    final long id;
    final int flags;
    List<? extends Entity> entities;
    Entity entity;
    Collection<Long> ids;

    Batch(long rowId, int changeFlags, SparseArray<Slot> listeners) {
      this.flags = changeFlags;
      this.id = rowId;
      for (int i = 0, end = listeners.size(); i < end; i++) {
        Slot slot = listeners.valueAt(i);
        int notify = slot.flags;
        // Joins on refresh, on any shared change bit, or when it wants row updates (2) and the
        // change is an update (8); e.g. slot flags 66 with change 8 joins, since 66 & 8 is 0 but
        // 66 contains 2.
        if (hasFlag(notify, 16)
                || (changeFlags & notify) != 0
                || (hasFlag(notify, 2) && hasFlag(changeFlags, 8))) {
          this.slots.add(slot);
        }
      }
    }

    Batch(@NonNull MediaSection section, int changeFlags, SparseArray<Slot> listeners) {
      this(section.getId(), changeFlags, listeners);
    }
  }

  ChangeDispatcher(ContentType contentType, long id) {
    this.contentType = contentType;
    // Id 0 stands for the whole content type; any other id selects one row.
    this.wholeTable = id == 0;
    this.id = id;
  }

  int register(@NonNull ChangeListener fn, int levels) {
    return this.registry.register(fn, levels);
  }

  boolean hasRowId() {
    return !this.wholeTable;
  }

  boolean hasPending() {
    synchronized (this.batches) {
      return !this.batches.isEmpty();
    }
  }

  void flush(@NonNull TorrentDatabase db) {
    ArrayList<Batch> batches;
    synchronized (this.batches) {
      // Copied and cleared under the lock, then processed outside it, so a batch added meanwhile
      // waits for the next flush.
      batches = new ArrayList<>(this.batches);
      this.batches.clear();
    }
    for (Batch batch : batches) {
      process(db, batch, false);
    }
  }

  /**
   * Removes the listener.
   *
   * @return whether no listeners remain after removal
   */
  boolean unregister(int id) {
    return this.registry.unregister(id);
  }

  void dispatchPending(@NonNull TorrentDatabase db) {
    Batch batch;
    // Same lock as onChange, so a change arriving while this batch is processed starts a new
    // pending one.
    synchronized (this) {
      if (this.pending == null) {
        // Flags are 0 here, so only slots with the refresh bit join.
        batch = this.registry.batchFor(this.id, this.flags);
      } else {
        batch = this.registry.batchFor(this.pending, this.flags);
        this.pending = null;
        this.flags = 0;
      }
    }
    if (batch != null) {
      // Kept only when something was held back; flush then processes the whole batch again.
      if (process(db, batch, true)) {
        synchronized (this.batches) {
          this.batches.add(batch);
        }
      }
    }
  }

  synchronized void onChange(@NonNull MediaSection section) {
    // Only changes of this content type and, for a row dispatcher, of this row.
    if ((this.wholeTable || this.id == section.getId()) && section.contentType.equals(this.contentType)) {
      ChangeType changeType = section.getChangeType();
      if (!isIgnorable(changeType)) {
        if (this.pending == null) {
          setPending(section, changeType);
        } else {
          ChangeType currentType = this.pending.getChangeType();
          // Example: ADDED then UPDATED on a row leaves the UPDATED section pending with flags 9;
          // DELETED then UPDATED keeps the deletion with flags 4; a whole-table dispatcher always
          // takes the latest.
          if (this.wholeTable || currentType.equals(changeType) || isIgnorable(currentType)) {
            setPending(section, changeType);
          } else if (ChangeType.DELETED.equals(currentType)) {
            // a pending deletion is kept
          } else if (ChangeType.ADDED.equals(changeType)) {
            // an addition does not replace another pending change
          } else {
            setPending(section, changeType);
          }
        }
      }
    }
  }

  public void logWarn(String text) {
    Logger2.logWarn(this, text);
  }

  @Override
  public String tag() {
    return Logger2.tagOf(this);
  }
}
