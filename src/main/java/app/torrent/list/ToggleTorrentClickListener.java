/*
 * Bound to one TorrentViewHolder through a final field. Each click passes that holder and the
 * clicked view to the static handleActionClick, so each holder needs its own listener.
 */
package app.torrent.list;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Forwards clicks to TorrentViewHolder.handleActionClick, which pauses or resumes the torrent.
 */
public final class ToggleTorrentClickListener implements View.OnClickListener {

    public final TorrentViewHolder holder;

    public ToggleTorrentClickListener(@NonNull TorrentViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(@NonNull View view) {
        TorrentViewHolder.handleActionClick(holder, view);
    }
}
