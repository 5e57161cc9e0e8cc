package app.torrent.list;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Handles ordinary clicks, not long clicks; each one goes to TorrentViewHolder.handleActionClick.
 */
public final class FileLongClickListener implements View.OnClickListener {

    public final TorrentViewHolder holder;

    public FileLongClickListener(@NonNull TorrentViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(@NonNull View view) {
        TorrentViewHolder.handleActionClick(holder, view);
    }
}
