/*
 * Static event timing and reporting. startEvent records a start time under the event name plus an
 * optional suffix, and endEvent removes that entry and, if asked, reports the elapsed
 * milliseconds. Every report goes to one static StatsListener and is dropped while none is set.
 * Pending starts live in an LRU cache of 64. Once more are open, the least recently used are
 * evicted and their end reports nothing.
 */
package app.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class EventTracker {

  /**
   * Keyed by name plus suffix; capacity 64 entries.
   */
  private static final LruCache<String, PendingEvent> pendingEvents = new LruCache<>(64);

  private static StatsListener listener;

  public static void endEvent(@NonNull Context context, String name, boolean reportDuration) {
    endEventWithKey(context, name, reportDuration, null);
  }

  public static void endEventWithKey(
      @NonNull Context context, String name, boolean reportDuration, String suffix) {
    if (TextUtils.isEmpty(name)) {
      return;
    }
    // Example: name "load" with suffix "_3" gives the key "load_3", but the duration is reported
    // under "load".
    final String key = suffix != null ? name + suffix : name;
    // The entry is removed even when no report is wanted, so a second end for the same key finds
    // nothing.
    final PendingEvent pendingEvent = pendingEvents.remove(key);
    if (reportDuration && pendingEvent != null) {
      // elapsedRealtime is monotonic, so wall-clock changes between start and end do not skew the
      // delta.
      final long delta = SystemClock.elapsedRealtime() - pendingEvent.startTime;
      if (delta >= 0) {
        reportDuration(context, name, delta);
      }
    }
  }

  @Nullable
  public static StatsListener getListener() {
    return listener;
  }

  public static void setListener(@NonNull StatsListener listener) {
    EventTracker.listener = listener;
  }

  public static void reportDuration(
      @NonNull Context context, @NonNull String name, long delta) {
    // The listener is read once into a local, so it cannot become null between the check and the
    // call.
    final StatsListener statsListener = listener;
    if (statsListener != null) {
      statsListener.reportDuration(context, name, delta);
    }
  }

  public static void reportEvent(
      @NonNull Context context, @NonNull String category, @NonNull String action) {
    reportEventDetail(context, category, action, null);
  }

  public static void reportException(
      @NonNull Context context,
      @NonNull String category,
      @NonNull String action,
      @NonNull Exception ex) {
    // The exception's message becomes the label and may be null.
    reportEventDetail(context, category, action, ex.getMessage());
  }

  public static void reportEventDetail(
      @NonNull Context context,
      @NonNull String category,
      @NonNull String action,
      @Nullable String label) {
    final StatsListener statsListener = listener;
    if (statsListener != null) {
      statsListener.reportEventDetail(context, category, action, label);
    }
  }

  public static void startEvent(@NonNull String name) {
    startEventWithKey(name, null);
  }

  public static void startEventWithKey(@NonNull String name, String suffix) {
    if (TextUtils.isEmpty(name)) {
      return;
    }
    final String key = suffix != null ? name + suffix : name;
    // Starting again with the same key replaces the earlier start time.
    pendingEvents.put(key, new PendingEvent(name));
  }

  static class PendingEvent {

    final long startTime;
    @NonNull
    final String name;

    PendingEvent(@NonNull String name) {
      this.name = name;
      this.startTime = SystemClock.elapsedRealtime();
    }
  }

  public static void clearListener() {
    listener = null;
  }
}
