/*
 * Loads the size and name shown for one list item from its media row and delivers them to the
 * owning view holder, together with the item's id and kind. The constructor copies what it needs
 * from the entity, runInTransaction reads the media row, and onLoaded passes the results on.
 */
package app.torrent.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media2.MediaEntity;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import app.media2.WeakOwnerTask;
import app.torrent.list.BaseItemViewHolder;
import app.ads.request.InfoHash;

public class TorrentFileProgressTask extends WeakOwnerTask<BaseItemViewHolder, Void> {
    private final InfoHash fileFilter;

    private final long torrentId;
    private final long fileEntityId;

    private final int fileCount;

    private long fileSize;
    private String fileName;

    public TorrentFileProgressTask(BaseItemViewHolder owner, @NonNull TorrentEntity itemEntity) {
        super(owner);

        torrentId = itemEntity.getMediaId();
        fileFilter = itemEntity.getHash();
        fileEntityId = itemEntity.getId();
        fileSize = 0;
        // Whatever getKind returns is passed on unchanged as the count.
        fileCount = itemEntity.getKind();
    }

    @Override
    protected void onLoaded(@Nullable Void result) {
        final BaseItemViewHolder owner = ownerRef.get();

        if (owner != null) {
            owner.onDataLoaded(fileEntityId, fileSize, fileName, fileCount);
        }
    }

    @Override
    protected Void runInTransaction(@NonNull TorrentDatabase db) {
        // A zero media id skips the lookup. Values are taken only when the entity's hash matches
        // the media state; otherwise fileSize stays 0 and fileName stays null.
        final MediaEntity loadedMedia = torrentId == 0 ? null : db.mediaTable.findById(torrentId);

        if (loadedMedia != null) {
            if (fileFilter.sameAs(loadedMedia.getState())) {
                fileSize = loadedMedia.getRowId();
                fileName = loadedMedia.getLocalPath();
            }
        }

        return null;
    }
}
