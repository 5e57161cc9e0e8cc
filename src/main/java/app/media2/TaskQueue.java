package app.media2;

import androidx.annotation.NonNull;

import app.ads.request.WakeableWorkerThread;

import java.util.ArrayDeque;

/**
 * Worker thread that hands the changes of committed transactions to change tracking, then lets
 * the database post the resulting notifications to the main thread.
 */
final class TaskQueue extends WakeableWorkerThread {
    private final ArrayDeque<PendingChangeMap> queue = new ArrayDeque<>();

    TaskQueue() {
        super(TaskQueue.class.getSimpleName());
    }

    void enqueue(@NonNull PendingChangeMap changes) {
        synchronized (queue) {
            queue.add(changes);
        }
        wake();
    }

    @Override
    protected void doWork() {
        while (waitForIdle(0, 50) != WakeState.QUIT) {
            TorrentDatabase db = TorrentDatabase.getInstance();
            if (db == null) continue;
            PendingChangeMap changes;
            while ((changes = poll()) != null) {
                changes.flushTo(db);
            }
            db.postMainHandler();
            db.decRefCount();
        }
    }

    private PendingChangeMap poll() {
        synchronized (queue) {
            return queue.poll();
        }
    }
}
