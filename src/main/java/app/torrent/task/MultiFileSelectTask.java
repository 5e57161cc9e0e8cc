/*
 * Collects the ids of a group of files under one parent, together with done and pending counts,
 * and reports them to the FileList through onFileInfoUpdated. Nodes without the included flag are
 * expanded through collectFileIds. Included nodes are taken directly only while every included
 * node met so far is sized and complete.
 */
package app.torrent.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.app.torrent.view.FileList;

import java.util.Collection;
import java.util.LinkedList;

import app.media2.FileEntry;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;

public class MultiFileSelectTask extends BaseFileTask {
    private final LinkedList<Long> idQueue;
    private final long parentId;

    public MultiFileSelectTask(FileList fileList, long torrentId, long parentId,
                               @NonNull Collection<Long> fileIds) {
        super(fileList, torrentId);
        this.idQueue = new LinkedList(fileIds);
        this.parentId = parentId;
    }

    @Override
    protected void onLoaded(@Nullable Void result) {
        FileList fileList = this.ownerRef.get();
        if (fileList != null) {
            fileList.onFileInfoUpdated(this.torrentId, this.parentId, this.pendingCount,
                    this.doneCount, this.fileIds);
        }
    }

    @Override
    @Nullable
    protected Void runInTransaction(@NonNull TorrentDatabase db) {
        TorrentEntity torrent = db.torrentTable.findById(torrentId);
        if (torrent != null) {
            boolean canContinue = true;
            for (Long longValue: idQueue) {
                long fileId = longValue;
                FileEntry next = db.fileTable.findById(fileId);
                if (next != null) {
                    boolean hasSize = next.hasSize();
                    // Once an included node lacks a size or is incomplete, collection stops and
                    // the ids gathered so far are cleared, but counting goes on. Example: ids [a,
                    // b], where a is included, sized and complete, and b is included with no size.
                    // a is added, then b clears the list and leaves it empty, and b is still
                    // counted.
                    if (canContinue) {
                        if (!next.isIncludedFlag()) {
                            collectFileIds(db, fileId);
                        } else if (!hasSize || !next.isComplete()) {
                            canContinue = false;
                            this.fileIds.clear();
                        } else {
                            this.fileIds.add(fileId);
                        }
                    }
                    if (!hasSize) {
                        countFile(next);
                    }
                }
            }
            return null;
        }
        return null;
    }
}
