/*
 * Looks up the media row linked to one torrent file and hands the file id, file type, media row id
 * and local path to the owning view holder's scheduleIcon. The constructor copies what it needs
 * from the FileEntry. runInTransaction fills thumbnailId and uriString, and onLoaded forwards them
 * if the holder still exists.
 */
package app.torrent.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.FileType;
import app.media2.FileEntry;
import app.media2.MediaEntity;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import app.media2.WeakOwnerTask;
import app.torrent.list.TorrentItemViewHolder;

public class TorrentUpdateTask extends WeakOwnerTask<TorrentItemViewHolder, Void> {
    private final FileType location;
    private final long sourceId;
    private long thumbnailId;
    private String uriString;
    private final long nodeId;
    private final long torrentId;

    public TorrentUpdateTask(TorrentItemViewHolder torrentItemViewHolder, @NonNull FileEntry file) {
        super(torrentItemViewHolder);
        FileType fileType = file.getFileType();
        location = fileType;
        sourceId = file.getMediaId();
        nodeId = file.getId();
        torrentId = file.getTorrentId();
        thumbnailId = 0;
    }

    @Override
    protected void onLoaded(@Nullable Void result) {
        TorrentItemViewHolder holder = this.ownerRef.get();
        if (holder != null) {
            holder.scheduleIcon(this.nodeId, this.location, this.thumbnailId, this.uriString);
        }
    }

    @Override
    @Nullable
    protected Void runInTransaction(@NonNull TorrentDatabase db) {
        MediaEntity media = null;
        if (sourceId != 0) {
            media = db.mediaTable.findById(sourceId);
        }
        if (media != null) {
            TorrentEntity torrent = db.torrentTable.findById(torrentId);
            // The media row counts only when its state matches the torrent's hash. Otherwise, or
            // when the media id is 0, the holder receives 0 and null.
            if (torrent != null && torrent.getHash().sameAs(media.getState())) {
                thumbnailId = media.getRowId();
                uriString = media.getLocalPath();
            }
        }
        return null;
    }
}
