/*
 * Reports whether the first sized file found under a root node is complete, searching level by
 * level. Afterwards it tells the owning view holder to mark that root as pending.
 */
package app.torrent.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import app.media2.BooleanResultTask;
import app.media2.FileEntry;
import app.media2.TorrentDatabase;
import app.torrent.list.TorrentItemViewHolder;

public class ChildStateTask extends BooleanResultTask<TorrentItemViewHolder> {
    private final long rootId;

    public ChildStateTask(TorrentItemViewHolder owner, long rootId) {
        super(owner);
        this.rootId = rootId;
    }

    @Override
    protected void onSuccess(@NonNull Boolean result) {
        super.onSuccess(result);
        TorrentItemViewHolder holder = this.ownerRef.get();
        if (holder != null) {
            holder.markPending(this.rootId);
        }
    }

    @Override
    @Nullable
    protected Boolean runInTransaction(@NonNull TorrentDatabase db) {
        ArrayList<Long> queue = new ArrayList<>();
        queue.add(rootId);
        // Breadth-first walk over a FIFO queue of node ids. Only children that have no size and no
        // included flag are queued for descent.
        while (!queue.isEmpty()) {
            Long nextId = queue.remove(0);
            for (FileEntry next: db.fileTable.getChildFiles(nextId)) {
                if (next.hasSize()) {
                    // The first sized child ends the whole search, so later siblings and deeper
                    // levels are never read.
                    return next.isComplete();
                }
                if (!next.isIncludedFlag()) {
                    queue.add(next.getId());
                }
            }
        }
        // Also the result for an empty tree or a tree with no sized entry.
        return false;
    }
}
