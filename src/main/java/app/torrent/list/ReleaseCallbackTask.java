/*
 * Runnable that calls CompactTorrentViewHolder.releaseCallback for the captured holder, which
 * passes its torrent id to the listener.
 */
package app.torrent.list;

public final class ReleaseCallbackTask implements Runnable {
    public final CompactTorrentViewHolder viewHolder;

    public ReleaseCallbackTask(CompactTorrentViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public final void run() {
        CompactTorrentViewHolder.releaseCallback(viewHolder);
    }
}
