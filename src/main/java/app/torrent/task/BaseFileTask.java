/*
 * Gathers selected file ids and completion counts for the file-selection tasks. Subclasses fill
 * fileIds, doneCount and pendingCount during their database work and then pass all three to the
 * owning FileList. collectFileIds walks a file tree depth-first, and countFile tallies one entry
 * into the two counters.
 */
package app.torrent.task;

import androidx.annotation.NonNull;

import com.brinodex.app.torrent.view.FileList;

import java.util.LinkedHashSet;

import app.media2.FileEntry;
import app.media2.TorrentDatabase;
import app.media2.WeakOwnerTask;

public abstract class BaseFileTask extends WeakOwnerTask<FileList, Void> {
    protected int doneCount;
    /**
     * Keeps insertion order, so ids reach the list in the order they were found, and a repeated id
     * is stored once.
     */
    protected final LinkedHashSet<Long> fileIds = new LinkedHashSet<>();
    protected int pendingCount;
    protected final long torrentId;

    protected BaseFileTask(FileList fileList, long torrentId) {
        super(fileList);
        this.torrentId = torrentId;
    }

    protected void collectFileIds(@NonNull TorrentDatabase db, long parentId) {
        for (FileEntry entry : db.fileTable.getChildFiles(parentId)) {
            // Children without a size are skipped entirely, together with everything under them.
            if (entry.hasSize()) {
                long fileId = entry.getId();
                if (entry.isIncludedFlag()) {
                    fileIds.add(fileId);
                } else {
                    collectFileIds(db, fileId);
                }
            }
        }
    }

    /**
     * A partial entry counts as both done and pending; an entry that is only complete counts as
     * done; an entry that is neither counts as pending.
     */
    protected void countFile(@NonNull FileEntry fileEntry) {
        boolean isComplete = fileEntry.isComplete();
        boolean isPartial = fileEntry.isPartial();
        if (isPartial || isComplete) {
            this.doneCount++;
        }
        if (isPartial || !isComplete) {
            this.pendingCount++;
        }
    }
}
