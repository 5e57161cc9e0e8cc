/*
 * Collects the id of every file of one torrent that has a size, then passes them to the owning
 * activity's folder-access request. runInTransaction fills fileIds from the database, and
 * onSuccess reads them once the task reports back.
 */
package app.torrent.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.app.torrent.activity.TorrentDetailActivity;

import app.media2.BooleanResultTask;
import app.media2.FileEntry;
import app.media2.TorrentDatabase;

import java.util.LinkedHashSet;

public class CollectTorrentFilesTask extends BooleanResultTask<TorrentDetailActivity> {
    private final LinkedHashSet<Long> fileIds = new LinkedHashSet<>();

    private final long torrentId;

    public CollectTorrentFilesTask(TorrentDetailActivity owner, long torrentId) {
        super(owner);

        this.torrentId = torrentId;
    }

    @Override
    protected void onSuccess(@NonNull Boolean result) {
        super.onSuccess(result);

        final TorrentDetailActivity activity = ownerRef.get();
        if (activity != null) activity.requestFolderAccess(torrentId, fileIds);
    }

    /**
     * Returns true for every result, including false when no file qualified.
     */
    @Override
    protected boolean shouldNotify(@NonNull Boolean result) {
        return true;
    }

    @Nullable
    @Override
    protected Boolean runInTransaction(@NonNull TorrentDatabase db) {
        // An id whose entry can no longer be found is skipped.
        for (final long fileId : db.fileTable.getFileIds(torrentId)) {
            final FileEntry file = db.fileTable.findById(fileId);

            if (file != null && file.hasSize()) fileIds.add(fileId);
        }

        return !fileIds.isEmpty();
    }
}
