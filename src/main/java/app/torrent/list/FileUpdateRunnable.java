/*
 * Wraps a TorrentViewHolder in a Runnable, so that running it calls
 * TorrentViewHolder.releaseCallback for that holder.
 */
package app.torrent.list;

import androidx.annotation.NonNull;

public final class FileUpdateRunnable implements Runnable {

    public final TorrentViewHolder holder;

    public FileUpdateRunnable(@NonNull TorrentViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        TorrentViewHolder.releaseCallback(holder);
    }
}
