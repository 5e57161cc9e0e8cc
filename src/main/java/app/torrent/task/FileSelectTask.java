/*
 * Gathers the file ids affected by selecting one file and reports them to the FileList with done
 * and pending counts. When that id is not in the file table, it uses every file in the adapter's
 * current selection instead. In recursive mode the ids come from collectFileIds under each chosen
 * node; otherwise a chosen node is added itself if it has a size. Entries without a size are
 * counted through countFile.
 */
package app.torrent.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.app.torrent.view.FileList;

import app.media2.FileEntry;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;

import java.util.Set;

public class FileSelectTask extends BaseFileTask {
    private final long fileId;
    private final boolean recursive;

    public FileSelectTask(FileList fileList, long torrentId, boolean recursive, long fileId) {
        super(fileList, torrentId);
        this.fileId = fileId;
        this.recursive = recursive;
    }

    @Override
    protected void onLoaded(@Nullable Void result) {
        long selectedFileId;
        FileList fileList = this.ownerRef.get();
        if (fileList != null) {
            if (this.recursive) {
                // Only a recursive selection passes the clicked id on; otherwise 0 is sent.
                selectedFileId = this.fileId;
            } else {
                selectedFileId = 0;
            }
            fileList.onFileListUpdated(this.torrentId, selectedFileId, this.pendingCount, this.doneCount, this.fileIds);
        }
    }

    @Override
    @Nullable
    protected Void runInTransaction(@NonNull TorrentDatabase db) {
        boolean hasSize;
        // A missing torrent leaves fileIds empty and both counts at zero, and these are still
        // reported.
        TorrentEntity torrent = db.torrentTable.findById(this.torrentId);
        if (torrent != null) {
            FileEntry fileEntry = db.fileTable.findById(this.fileId);
            if (fileEntry != null) {
                hasSize = fileEntry.hasSize();
                if (this.recursive) {
                    collectFileIds(db, this.fileId);
                } else if (hasSize) {
                    this.fileIds.add(this.fileId);
                }
                if (!hasSize) {
                    countFile(fileEntry);
                }
            } else {
                // Fallback when the id names no file: the selection held by the list's adapter is
                // used instead. With no owner or an empty selection, the method returns with
                // nothing gathered.
                FileList fileList = this.ownerRef.get();
                if (fileList == null) {
                    return null;
                }
                Set<Long> selectedIds = fileList.getAdapter().getSelectedIds();
                if (selectedIds.isEmpty()) {
                    return null;
                }
                for (long id : selectedIds) {
                    FileEntry entry = db.fileTable.findById(id);
                    if (entry != null) {
                        hasSize = entry.hasSize();
                        if (this.recursive) {
                            collectFileIds(db, id);
                        } else if (hasSize) {
                            this.fileIds.add(id);
                        }
                        if (!hasSize) {
                            countFile(entry);
                        }
                    }
                }
            }
        }
        return null;
    }
}
