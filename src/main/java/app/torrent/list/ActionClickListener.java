/*
 * Forwards a click to TorrentViewHolder2.handleItemClick, passing along the holder given at
 * construction and the clicked view.
 */
package app.torrent.list;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final TorrentViewHolder2 viewHolder;

    public ActionClickListener(TorrentViewHolder2 viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public final void onClick(View view) {
        TorrentViewHolder2.handleItemClick(viewHolder, view);
    }
}
