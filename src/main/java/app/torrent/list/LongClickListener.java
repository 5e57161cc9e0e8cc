/*
 * Sends long clicks on a torrent item row to TorrentItemViewHolder.onItemLongClick for the holder
 * given at construction.
 */
package app.torrent.list;

import android.view.View;

import androidx.annotation.NonNull;

public final class LongClickListener implements View.OnLongClickListener {

    public final TorrentItemViewHolder holder;

    public LongClickListener(@NonNull TorrentItemViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final boolean onLongClick(@NonNull View view) {

        // The holder reports the long click to its callback and returns false, so the click is not
        // treated as consumed.
        return TorrentItemViewHolder.onItemLongClick(holder, view);
    }
}
