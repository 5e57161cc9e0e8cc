/*
 * Callback that showDeleteDialog sets on DeleteTorrentsDialog; it passes the collection and
 * deleteData flag, with its held activity, to DeleteHelper.removeFromPlaylist.
 */
package ui;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collection;

import callbacks.CollectionCallback;

public final class ActivityDeleteHandler implements CollectionCallback {

    public final AppCompatActivity activity;

    public ActivityDeleteHandler(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Collection collection, boolean deleteData) {
        DeleteHelper.removeFromPlaylist(activity, collection, deleteData);
    }
}
