package app.torrent.list;

import android.view.View;

/**
 * Forwards clicks to TorrentViewHolder2.handleCancelClick for the held holder.
 */
public final class OpenClickListener implements View.OnClickListener {
    public final TorrentViewHolder2 viewHolder;

    public OpenClickListener(TorrentViewHolder2 viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public final void onClick(View view) {
        TorrentViewHolder2.handleCancelClick(viewHolder, view);
    }
}
