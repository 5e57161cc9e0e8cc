/*
 * Stores one icon update for a TorrentItemViewHolder so it can run later. scheduleIcon either runs
 * it at once or keeps it until runPendingIcon, and run passes the saved values to applyIconLater.
 */
package app.torrent.list;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.FileType;

public final class IconUpdateRunnable implements Runnable {

    public final TorrentItemViewHolder holder;
    public final FileType fileType;
    public final String path;
    public final long torrentId;
    public final long albumId;

    public IconUpdateRunnable(@NonNull TorrentItemViewHolder holder, long torrentId, @NonNull FileType fileType, @Nullable String path, long albumId) {

        this.holder = holder;
        this.torrentId = torrentId;
        this.fileType = fileType;
        this.path = path;
        this.albumId = albumId;
    }

    @Override
    public final void run() {

        // applyIcon drops the update if the holder has been bound to a different entry id since
        // this runnable was built, so a reused row does not get an old icon.
        TorrentItemViewHolder.applyIconLater(holder, torrentId, fileType, path, albumId);
    }
}
