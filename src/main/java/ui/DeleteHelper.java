/*
 * Drives torrent deletion through dialogs and one shared static pendingAction. showDeleteDialog or
 * showConfirmDialog stores the follow-up Runnable and opens a dialog whose CollectionCallback
 * handler calls removeFromPlaylist or removeFromLibrary, and both reach deleteFromStore. That
 * method removes the ids from the saved selection list, reloads SelectionStore, passes
 * pendingAction to RemoveTorrentsTask and clears it. So a show call must come before the handler
 * fires, and a second show call before then replaces the first follow-up.
 */
package ui;

import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.base.BaseApplication;
import app.torrent.task.RemoveTorrentsTask;
import app.ui.dialog.ConfirmDeleteDialog;
import app.ui.dialog.DeleteTorrentsDialog;
import app.util2.Settings2;

public class DeleteHelper {

    /**
     * Set by either show method and consumed by deleteFromStore; it is null again once
     * RemoveTorrentsTask has been given it.
     */
    private static Runnable pendingAction;

    public static void removeFromPlaylist(AppCompatActivity activity, Collection collection, boolean deleteData) {
        performDelete(activity,collection,deleteData);
    }

    public static void removeFromLibrary(AppCompatActivity activity, Collection collection, boolean deleteData) {
        performRemove(activity,collection,deleteData);
    }

    public static void showDeleteDialog(AppCompatActivity activity, @NonNull Collection<Long> ids, int torrentCount, int fileCount, @NonNull Runnable onSuccess) {
        // Stored even when the activity is finishing or destroyed and no dialog appears; it then
        // stays set until the next deleteFromStore.
        pendingAction = onSuccess;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            DeleteTorrentsDialog dlg = new DeleteTorrentsDialog(activity);
            dlg.setTorrentIds(ids);
            dlg.setTorrentCount(torrentCount);
            dlg.setFileCount(fileCount);
            dlg.setListener(new ActivityDeleteHandler(activity));
            dlg.show();
        }
    }

    @MainThread
    private static void deleteFromStore(AppCompatActivity activity, @NonNull Collection<Long> torrentIds, boolean removeData) {
        List<String> ids = new ArrayList<>();

        // Example: saved "3,5,8" with torrentIds {5} leaves "3,8"; removing every id writes an
        // empty string.
        String saved = Settings2.saveCompleteSeekingTorrents.read(BaseApplication.getContext());

        ids.clear();
        if (!TextUtils.isEmpty(saved)) {
            String[] values = saved.split(",");
            for (String id : values) ids.add(id);
        }

        if (ids.size() > 0){
            for (Long id : torrentIds) {
                if (ids.contains(String.valueOf(id))){
                    ids.remove(String.valueOf(id));
                }
            }
        }

        if (ids.size() > 0){
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < ids.size(); j++) {
                sb.append(ids.get(j));
                if (j != ids.size() - 1) {
                    sb.append(",");
                }
            }
            Settings2.saveCompleteSeekingTorrents.write(BaseApplication.getContext(),sb.toString());
        }else {
            Settings2.saveCompleteSeekingTorrents.write(BaseApplication.getContext(),"");
        }
        // Reloads so that SelectionStore's in-memory list matches the string just written.
        SelectionStore.getInstance().load();

        new RemoveTorrentsTask(activity, torrentIds, removeData, pendingAction).execute(new Void[0]);
        // Cleared after the hand-off so that a later deletion does not reuse this follow-up.
        pendingAction = null;
    }

    public static void showConfirmDialog(AppCompatActivity activity, @NonNull Collection<Long> ids, @NonNull Runnable onSuccess) {
        pendingAction = onSuccess;
        ConfirmDeleteDialog dlg = new ConfirmDeleteDialog(activity);
        dlg.setTorrentIds(ids);
        dlg.setListener(new ActivityRemoveHandler(activity));
        dlg.show();
    }

    private static void performDelete(AppCompatActivity activity, Collection collection, boolean withFiles) {
        deleteFromStore(activity, collection, withFiles);
    }

    private static void performRemove(AppCompatActivity activity, Collection collection, boolean withFiles) {
        deleteFromStore(activity, collection, withFiles);
    }
}
