package app.torrent.list;

import androidx.annotation.NonNull;

/**
 * Holds the arguments of one icon update of a compact row so it can run after the play button
 * attaches.
 */
public final class CompactIconUpdateRunnable implements Runnable {
    public final CompactTorrentViewHolder holder;
    public final long id;
    public final int fileCount;
    public final String path;
    public final long albumId;

    public CompactIconUpdateRunnable(@NonNull CompactTorrentViewHolder holder, long id, int fileCount, String path, long albumId) {
        this.holder = holder;
        this.id = id;
        this.fileCount = fileCount;
        this.path = path;
        this.albumId = albumId;
    }

    @Override
    public final void run() {
        CompactTorrentViewHolder.applyIconUpdate(holder, id, fileCount, path, albumId);
    }
}
