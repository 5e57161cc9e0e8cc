package app.torrent.list;

import androidx.annotation.NonNull;

/**
 * Holds the arguments of one icon update of a torrent row so it can run after the play button
 * attaches.
 */
public final class TorrentIconUpdateRunnable implements Runnable {
    public final TorrentViewHolder holder;
    public final long id;
    public final int statusRes;
    public final String path;
    public final long length;

    public TorrentIconUpdateRunnable(@NonNull TorrentViewHolder holder, long id, int statusRes, String path, long length) {
        this.holder = holder;
        this.id = id;
        this.statusRes = statusRes;
        this.path = path;
        this.length = length;
    }

    @Override
    public final void run() {
        TorrentViewHolder.applyIconUpdate(holder, id, statusRes, path, length);
    }
}
