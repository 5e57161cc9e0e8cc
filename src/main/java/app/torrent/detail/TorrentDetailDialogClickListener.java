/*
 * Dialog click callback that passes its stored activity, navigator view and torrent entity, plus
 * the clicked dialog and its button index, to a static TorrentDetailActivity method.
 */
package app.torrent.detail;

import android.content.DialogInterface;

import com.brinodex.app.torrent.activity.TorrentDetailActivity;

import app.media2.TorrentEntity;

import app.dialogs.DirectoryNavigatorView;

public final class TorrentDetailDialogClickListener implements DialogInterface.OnClickListener {
    public final TorrentDetailActivity activity;
    public final DirectoryNavigatorView handler;
    public final TorrentEntity resumeData;

    /**
     * Each argument is stored by its type: the activity goes into activity, the navigator view
     * into handler, and the entity into resumeData.
     */
    public TorrentDetailDialogClickListener(
            TorrentDetailActivity resumeData,
            DirectoryNavigatorView activity,
            TorrentEntity handler) {
        this.activity = resumeData;
        this.handler = activity;
        this.resumeData = handler;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        TorrentDetailActivity.forwardFolderPick(
                this.activity, this.handler, this.resumeData, dialogInterface, i);
    }
}
