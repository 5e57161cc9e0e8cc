/*
 * Passes each click on the view it is set on to the static TorrentViewHolder.handleOpenClick,
 * along with the holder given at construction.
 */
package app.torrent.list;

import android.view.View;

import androidx.annotation.NonNull;

public final class FileClickListener implements View.OnClickListener {

    public final TorrentViewHolder holder;

    public FileClickListener(@NonNull TorrentViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(@NonNull View view) {
        TorrentViewHolder.handleOpenClick(holder, view);
    }
}
