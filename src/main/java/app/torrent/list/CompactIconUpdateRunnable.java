package app.torrent.list;

import androidx.annotation.NonNull;

/**
 * Holds the arguments of one icon update of a compact row so it can run after the play button
 * attaches.
 */
public final class CompactIconUpdateRunnable implements Runnable {
    public final CompactTorrentViewHolder holder;
    public final long id;
    public final int statusRes;
    public final String path;
    public final long length;

    public CompactIconUpdateRunnable(@NonNull CompactTorrentViewHolder holder, long id, int statusRes, String path, long length) {
        this.holder = holder;
        this.id = id;
        this.statusRes = statusRes;
        this.path = path;
        this.length = length;
    }

    @Override
    public final void run() {
        CompactTorrentViewHolder.applyIconUpdate(holder, id, statusRes, path, length);
    }
}
