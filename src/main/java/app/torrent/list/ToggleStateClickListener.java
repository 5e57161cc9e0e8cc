/*
 * Bound to one TorrentViewHolder2 at construction. Every click, whatever the view, goes to
 * handleToggleClick with that holder and the clicked view.
 */
package app.torrent.list;

import android.view.View;

/**
 * Forwards clicks to TorrentViewHolder2.handleToggleClick for the held holder.
 */
public final class ToggleStateClickListener implements View.OnClickListener {
    public final TorrentViewHolder2 viewHolder;

    public ToggleStateClickListener(TorrentViewHolder2 viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public final void onClick(View view) {
        TorrentViewHolder2.handleToggleClick(viewHolder, view);
    }
}
