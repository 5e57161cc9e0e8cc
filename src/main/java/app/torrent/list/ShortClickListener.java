/*
 * Sends ordinary clicks on a torrent item row to TorrentItemViewHolder.onItemClick, which reports
 * them to the holder's callback as not long.
 */
package app.torrent.list;

import android.view.View;

import androidx.annotation.NonNull;

public final class ShortClickListener implements View.OnClickListener {

    public final TorrentItemViewHolder holder;

    public ShortClickListener(@NonNull TorrentItemViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(@NonNull View view) {

        // Nothing is reported if the holder's weakly held callback has already been collected.
        TorrentItemViewHolder.onItemClick(holder, view);
    }
}
