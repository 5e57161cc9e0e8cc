/*
 * Static helpers for storage checks, keyboard visibility, media file-name cleanup and a persisted
 * per-id prompt list. The Settings2.saveDownloadSpeedSlow string holds comma-separated
 * "id:time:flag" entries: checkDailyPrompt appends to it, updateEntryTime rewrites one entry, and
 * removeEntries and removeById prune it. collectSelected and deleteTrack open DeleteHelper dialogs
 * and give them a follow-up: one prunes those entries, the other notifies a
 * SelectableAdapter.ChangeListener. validateFile may show a warning dialog whose checkbox, through
 * CheckedChangeListener, writes the dismissed flag that stops the dialog from appearing on later
 * calls.
 */
package ui;

import android.content.Context;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.brinodex.app.main.MainActivity;

import app.adapter.SelectableAdapter;
import app.ads.request.StorageLocations;
import app.base.AppResourceIds;
import app.base.BaseApplication;
import app.base.LayoutIds;
import app.base.ResourceIds2;
import app.base.TorrentSelector;
import app.fragments.BaseListFragment;
import app.media2.TorrentEntity;
import app.util2.ContextUtilsKt;
import app.util2.DialogUtilsKt;
import app.util2.Settings2;

import callbacks.ActionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class AppUtils {
    private static List<String> audioExtensions;
    public static HashMap<Integer, BaseListFragment> handlers = new HashMap<>();

    /**
     * Entry point used by CallbackRunnable; runCallback ignores a null listener, so passing null
     * is harmless.
     */
    public static void notifyCallback(SelectableAdapter.ChangeListener callback) {
        runCallback(callback);
    }

    /**
     * Reached from CheckedChangeListener; only the checked state is persisted, the checkbox itself
     * is not used.
     */
    public static void onCheckboxChanged(CompoundButton checkbox, boolean checked) {
        saveCheckedState(checkbox, checked);
    }

    /**
     * checks two things:
     * 1. is the filesystem writable?
     * 2. if this is internal storage, has the user seen a warning?
     *
     * @param activity Activity to create dialog with if necessary
     * @param path path to check
     * @return true if path is valid, false otherwise.
     */
    public static boolean validateFile(AppCompatActivity activity, @NonNull String path) {
        // An unwritable path fails at once with a centered long toast; a writable one returns true
        // even when the warning dialog is shown, without waiting for it.
        if (StorageLocations.isWritable(new File(path))) {
            if (StorageLocations.isInStorage(path)) {
                boolean dismissed = Settings2.appStorageWarningDismissed.read(BaseApplication.getContext());
                if (!dismissed) {
                    // The dialog reappears on each call until its checkbox has stored true in
                    // appStorageWarningDismissed; unchecking it stores false again.
                    View content = ContextUtilsKt.inflate3(activity, LayoutIds.checkbox_dialog);
                    CheckBox checkBox = content.findViewById(ResourceIds2.checkbox);
                    checkBox.setOnCheckedChangeListener(new CheckedChangeListener());
                    DialogUtilsKt.showViewDialog(activity, content, true);
                }
            }
            return true;
        } else {
            Toast toast = Toast.makeText(activity, activity.getString(AppResourceIds.path_not_writable, path), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        }
    }

    /**
     * Strips a known media extension from the given name.
     *
     * @param name String to strip
     * @return stripped name
     */
    public static String stripMediaExtension(String name) {
        // The extension list is built lazily on the first call and reused by every later call.
        if (audioExtensions == null) {
            audioExtensions = new ArrayList<>();
            audioExtensions.add("mp4");
            audioExtensions.add("m4v");
            audioExtensions.add("mkv");
            audioExtensions.add("webm");
            audioExtensions.add("m4a");
            audioExtensions.add("m4b");
            audioExtensions.add("m4p");
            audioExtensions.add("mp3");
            audioExtensions.add("mov");
            audioExtensions.add("ogv");
            audioExtensions.add("aac");
            audioExtensions.add("oga");
            audioExtensions.add("ogg");
            audioExtensions.add("wav");
            audioExtensions.add("flac");
        }

        if (name.contains(".")) {
            String[] parts = name.split("\\.");

            // split drops trailing empty strings, so "song." yields one part and is returned
            // unchanged; "song.MP3" yields ending "MP3", which matches case-insensitively and
            // gives "song".
            if (parts.length > 1) {
                String ending = parts[parts.length - 1];

                for (String ext : audioExtensions) {
                    if (ending.equalsIgnoreCase(ext)) {
                        // replace removes every occurrence of the dot plus ending, so
                        // "a.mp3.b.mp3" becomes "a.b", not only the final suffix.
                        name = name.replace("." + ending, "");
                        break;
                    }
                }
            }
        }
        return name;
    }

    /**
     * Hide keyboard for given view.
     *
     * @param view View to remove keyboard focus from
     */
    public static void hideKeyboard(@NonNull View view) {
        // With no context or no input service this does nothing; exceptions from the manager are
        // printed, not rethrown.
        Context c = view.getContext();
        if (c != null) {
            InputMethodManager manager = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                IBinder windowToken = view.getWindowToken();
                try {
                    manager.hideSoftInputFromWindow(windowToken, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The setting holds comma-separated "id:time:flag" entries, e.g. "42:1000:true". Returns true
     * for a new id, which is appended. It also returns true when the stored entry is flagged true
     * or is at least one day old; times are milliseconds (System.currentTimeMillis()).
     */
    public static boolean checkDailyPrompt(long id, long currentTime) {
        String saved = Settings2.saveDownloadSpeedSlow.read(BaseApplication.getContext());

        if (TextUtils.isEmpty(saved)) {
            // The first entry is written with flag true, so later calls keep returning true for
            // this id until updateEntryTime stores false.
            Settings2.saveDownloadSpeedSlow.write(BaseApplication.getContext(),id + ":" + currentTime + ":true");
            return true;
        } else {
            String[] items = saved.split(",");

            boolean found = false;
            boolean show = false;

            // Entries are split on colons; the first matching id decides, and a non-numeric id or
            // time makes Long.parseLong throw.
            for (String item : items) {
                String id1 = item.split(":")[0];
                String time = item.split(":")[1];
                if (id == Long.parseLong(id1)) {
                    found = true;

                    // Example: entry "42:1000:false" with currentTime 86401000 gives 86400000
                    // elapsed, which meets the one-day threshold, so show becomes true.
                    if (currentTime - Long.parseLong(time) >= 24 * 60 * 60 * 1000L || "true".equals(item.split(":")[2]))
                        show = true;
                    break;
                }
            }

            // Unknown ids are appended with flag true; a known id never causes a write here.
            if (!found) {
                String item = id + ":" + currentTime + ":true";

                Settings2.saveDownloadSpeedSlow.write(BaseApplication.getContext(),saved + "," + item);

                show = true;
            }
            return show;
        }
    }

    private static void saveCheckedState(CompoundButton cb, boolean isChecked) {
        Settings2.appStorageWarningDismissed.write(BaseApplication.getContext(),isChecked);
    }

    private static void runCallback(SelectableAdapter.ChangeListener changeListener) {
        if (changeListener != null) {
            changeListener.onDataChanged();
        }
    }

    /**
     * isChecked is true only when every torrent from TorrentSelector was in SelectionStore; then
     * the ids' entries are pruned before action runs, otherwise nothing happens.
     */
    private static void removeIfChecked(boolean isChecked, ArrayList<Long> ids, ActionCallback action){
        if (isChecked){
            removeEntries(ids);
            action.onAction();
        }
    }

    /**
     * Prunes the single entry for id by wrapping it in a one-element list.
     */
    public static void removeById(long id) {
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(id);
        removeEntries(ids);
    }

    /**
     * Keeps, in order, the entries whose id is not in ids; example "1:5:true,2:7:false" with ids
     * [1] leaves "2:7:false". If none remain, an empty string is stored.
     */
    public static void removeEntries(ArrayList<Long> ids) {
        String saved = Settings2.saveDownloadSpeedSlow.read(BaseApplication.getContext());

        if (TextUtils.isEmpty(saved)) return;

        List<String> items = new ArrayList<>();
        String[] items1 = saved.split(",");
        for (String item : items1) {
            if (!ids.contains(Long.parseLong(item.split(":")[0]))) {
                items.add(item);
            }
        }

        if (items.size() == 0){
            Settings2.saveDownloadSpeedSlow.write(BaseApplication.getContext(),"");
        } else {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < items.size(); j++) {
                sb.append(items.get(j));
                if (j != items.size() - 1) {
                    sb.append(",");
                }
            }
            Settings2.saveDownloadSpeedSlow.write(BaseApplication.getContext(),sb.toString());
        }
    }

    /**
     * Rewrites only the first entry with a matching id, keeping the id and setting time to
     * currentTime and flag to false; example "42:1000:true" with currentTime 5000 becomes
     * "42:5000:false".
     */
    public static void updateEntryTime(long id, long currentTime) {
        String saved = Settings2.saveDownloadSpeedSlow.read(BaseApplication.getContext());

        if (TextUtils.isEmpty(saved)) return;

        String show = "";
        int index = -1;

        String[] items = saved.split(",");
        for (int i = 0; i < items.length; i++) {
            String id1 = items[i].split(":")[0];
            if (id == Long.parseLong(id1)) {
                show = items[i];
                index = i;
                break;
            }
        }

        // show stays empty when no id matched, so index is only used after a match and never as
        // -1.
        if (!TextUtils.isEmpty(show)) {
            String item = show.split(":")[0] + ":" + currentTime + ":false";

            items[index] = item;
            saved = TextUtils.join(",", items);

            Settings2.saveDownloadSpeedSlow.write(BaseApplication.getContext(),saved);
        }
    }
    /**
     * A null activity skips the dialog; otherwise a one-id list is offered for deletion, and
     * changeListener, wrapped in CallbackRunnable, becomes DeleteHelper's pending action.
     */
    public static void deleteTrack(TorrentEntity streamingEntity, AppCompatActivity activity, SelectableAdapter.ChangeListener changeListener) {
        if (activity != null) {
            ArrayList<Long> ids = new ArrayList<>();
            ids.add(streamingEntity.getId());
            DeleteHelper.showDeleteDialog(activity, ids, 1, streamingEntity.getKind(), new CallbackRunnable(changeListener));
        }
    }

    /**
     * With a null activity nothing happens. Torrents from TorrentSelector whose ids, as strings,
     * appear in SelectionStore are gathered, and isChecked records whether that was all of them: 3
     * of 3 gives true, 2 of 3 false, and zero torrents also gives true.
     */
    public static void collectSelected(MainActivity activity, ActionCallback action) {
        TorrentSelector selector = activity == null ? null : TorrentSelector.getInstance();
        if (selector != null) {
            Collection<TorrentEntity> entities = selector.getTorrents();
            int size = entities.size();

            List<Long> allIds = new ArrayList<>();
            int selectedCount = 0;

            for (TorrentEntity entity : entities) {
                if (SelectionStore.getInstance().getIds().contains(String.valueOf(entity.getId()))) {
                    allIds.add(entity.getId());
                    ++selectedCount;
                }
            }

            ArrayList<Long> ids = new ArrayList<>(allIds);
            boolean isChecked = selectedCount == size;

            // The lambda captures isChecked, ids and action and is stored as DeleteHelper's
            // pending action for the confirm dialog.
            DeleteHelper.showConfirmDialog(activity, ids, () -> {
                removeIfChecked(isChecked, ids, action);
            });
        }
    }

    /**
     * Show keyboard for given view.
     *
     * @param view View to show the keyboard for
     */
    public static void showKeyboard(@NonNull View view) {
        // Requests the soft keyboard with SHOW_IMPLICIT; with no context or manager this does
        // nothing, and exceptions are printed.
        Context c = view.getContext();
        if (c != null) {
            InputMethodManager manager = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                try {
                    manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
