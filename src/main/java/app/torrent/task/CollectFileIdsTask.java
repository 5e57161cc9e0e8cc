/*
 * Walks the file tree below one entry, collects the ids of included entries, and then asks the
 * owning list's detail activity for folder access to those files. runInTransaction fills the
 * shared fileIds set from the database, and onSuccess reads that set afterwards. The Boolean
 * result is true when at least one id was found.
 */
package app.torrent.task;

import androidx.annotation.NonNull;

import com.brinodex.app.torrent.activity.TorrentDetailActivity;
import com.brinodex.app.torrent.view.FileList;

import app.media2.BooleanResultTask;
import app.media2.FileEntry;
import app.media2.TorrentDatabase;

import java.util.LinkedHashSet;

public class CollectFileIdsTask extends BooleanResultTask<FileList> {
    /**
     * Keeps the order in which ids were found and drops duplicates.
     */
    private final LinkedHashSet<Long> fileIds = new LinkedHashSet<>();

    private final long torrentId;
    private final long rootEntityId;

    public CollectFileIdsTask(@NonNull FileList owner, long torrentId, long rootEntityId) {
        super(owner);

        this.torrentId = torrentId;
        this.rootEntityId = rootEntityId;
    }

    /**
     * Searches depth first. An entry without a size, or one that is not complete, is skipped
     * together with everything beneath it. An included entry is added without descending into it,
     * and any other entry is searched recursively.
     */
    private void collectFileIds(@NonNull TorrentDatabase db,
                                long parentId) {
        for (final FileEntry child : db.fileTable.getChildFiles(parentId)) {
            if (!child.hasSize() || !child.isComplete()) continue;

            final long childId = child.getId();

            if (child.isIncludedFlag()) {
                fileIds.add(childId);
            } else {
                collectFileIds(db, childId);
            }
        }
    }

    @Override
    protected void onSuccess(@NonNull Boolean result) {
        super.onSuccess(result);

        final FileList fileList = ownerRef.get();
        final TorrentDetailActivity activity =
                fileList == null ? null : fileList.getTorrentDetailActivity();

        if (activity != null) activity.requestFolderAccess(torrentId, fileIds);
    }

    @Override
    protected Boolean runInTransaction(@NonNull TorrentDatabase db) {
        collectFileIds(db, rootEntityId);

        return !fileIds.isEmpty();
    }
}
