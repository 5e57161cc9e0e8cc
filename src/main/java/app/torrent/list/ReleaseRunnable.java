/*
 * Runnable that forwards to TorrentViewHolder2.flushPendingNotify for the holder captured at
 * construction.
 */
package app.torrent.list;

public final class ReleaseRunnable implements Runnable{
    public final TorrentViewHolder2 viewHolder;

    public ReleaseRunnable(TorrentViewHolder2 viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public final void run() {
        TorrentViewHolder2.flushPendingNotify(viewHolder);
    }
}
