package app.torrent.list;

import androidx.annotation.NonNull;

/**
 * Holds the arguments of one icon update of a torrent row so it can run after the play button
 * attaches.
 */
public final class TorrentIconUpdateRunnable implements Runnable {
    public final TorrentViewHolder holder;
    public final long id;
    public final int fileCount;
    public final String path;
    public final long albumId;

    public TorrentIconUpdateRunnable(@NonNull TorrentViewHolder holder, long id, int fileCount, String path, long albumId) {
        this.holder = holder;
        this.id = id;
        this.fileCount = fileCount;
        this.path = path;
        this.albumId = albumId;
    }

    @Override
    public final void run() {
        TorrentViewHolder.applyIconUpdate(holder, id, fileCount, path, albumId);
    }
}
