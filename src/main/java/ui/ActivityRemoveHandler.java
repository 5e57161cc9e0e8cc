/*
 * Callback that showConfirmDialog sets on ConfirmDeleteDialog; it forwards the collection and
 * deleteData flag, together with its held activity, to DeleteHelper.removeFromLibrary.
 */
package ui;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collection;

import callbacks.CollectionCallback;

public final class ActivityRemoveHandler implements CollectionCallback {

    public final AppCompatActivity activity;


    public ActivityRemoveHandler(AppCompatActivity appCompatActivity) {
        this.activity = appCompatActivity;
    }

    @Override
    public final void onChanged(Collection collection, boolean deleteData) {
        DeleteHelper.removeFromLibrary(activity, collection,deleteData);
    }
}
