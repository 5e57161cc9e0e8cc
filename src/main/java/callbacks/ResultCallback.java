/*
 * Declares a callback that receives a torrent list view holder and a star flag.
 */
package callbacks;

import androidx.annotation.NonNull;

import app.torrent.list.TorrentItemViewHolder;

public interface ResultCallback {
    void onResult(@NonNull TorrentItemViewHolder holder, boolean hasStar);
}
