/*
 * Applies a selection flag to a set of file nodes of one torrent and forwards the changed file
 * indexes to the core service. runInTransaction fills selectedIndexes and remote and returns the
 * torrent hash. onLoaded calls applySelection only when there is a hash and at least one index,
 * and it refreshes the list adapter in every case.
 */
package app.torrent.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.app.torrent.view.FileList;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

import app.ads.request.InfoHash;
import app.media2.DbTransaction2;
import app.media2.FileEntry;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import app.media2.TorrentUtils;
import app.media2.WeakOwnerTask;

public class FileSetCollectTask extends WeakOwnerTask<FileList, InfoHash> {
    private final LinkedList<Long> fileIds;
    private final boolean includeChildren;
    private final long torrentId;
    private final HashSet<Integer> selectedIndexes = new HashSet();
    /**
     * Taken from the torrent in runInTransaction and read by onLoaded to choose how applySelection
     * routes the change.
     */
    private boolean remote;

    public FileSetCollectTask(@NonNull FileList fileList, long torrentId,
                              @NonNull Collection<Long> fileIds, boolean includeChildren) {
        super(fileList);
        // Copied, so later changes to the caller's collection do not affect the loop.
        this.fileIds = new LinkedList(fileIds);
        this.includeChildren = includeChildren;
        this.torrentId = torrentId;
    }

    @Override
    protected void onLoaded(@Nullable InfoHash hash) {
        if (hash != null && !this.selectedIndexes.isEmpty()) {
            CoreServiceHandle.instance.applySelection(this.remote, hash, this.selectedIndexes,
                    this.includeChildren);
        }
        FileList list = this.ownerRef.get();
        if (list != null) {
            list.refreshAdapter();
        }
    }

    @Override
    protected InfoHash runInTransaction(@NonNull TorrentDatabase db) {
        TorrentEntity torrent = db.torrentTable.findById(torrentId);
        if (torrent != null) {
            // A torrent of the desktop client gets its selection through the remote controller.
            this.remote = torrent.isRemote();
            for (Long boxedId: this.fileIds) {
                long fileId = boxedId;
                DbTransaction2 dbTransaction = null;
                FileEntry fileEntry = db.fileTable.findById(fileId);
                // Ids that belong to another torrent, or that are missing from the table, are
                // ignored.
                if (fileEntry != null && fileEntry.getTorrentId() == this.torrentId) {
                    boolean hasSize = fileEntry.hasSize();
                    // Only nodes without a size get a transaction, so sized entries contribute no
                    // indexes.
                    if (!hasSize) {
                        dbTransaction = new DbTransaction2(db);
                    }
                    if (dbTransaction != null) {
                        HashSet<Integer> changedIndexes = TorrentUtils.
                                applyFlagToTree(dbTransaction, torrent, fileEntry,
                                        this.includeChildren);
                        // Indexes are merged only when the commit succeeds. A failed commit drops
                        // that node's changes without stopping the remaining nodes.
                        if (dbTransaction.commit()) {
                            this.selectedIndexes.addAll(changedIndexes);
                        }
                    }
                }
            }
            // The hash is returned even when no index changed; in that case onLoaded skips
            // applySelection but still refreshes.
            return torrent.getHash();
        }
        return null;
    }
}
