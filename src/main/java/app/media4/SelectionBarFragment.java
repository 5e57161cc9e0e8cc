/*
 * Holds the list's RecyclerView and a delete bar inside MediaListFragment. The parent sends
 * entries through updateItems, which asks the parent to attach a SelectionAdapter if there is none
 * yet, and switches selection mode through setActionsVisible. Selection changes go back to the
 * parent's updateSelectionUi through updateActionState. The delete button opens a confirm dialog
 * whose listener calls deleteSelected, which removes files and hands the remaining entries to the
 * parent's showItems.
 */
package app.media4;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.base.AppResourceIds;
import app.base.ColorIds;
import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;

import app.callbacks.ListCallback;

import app.main.BaseFragment;

import app.media2.MediaEntity;
import app.media2.TorrentDatabase;

import app.ui.dialogs.DeleteConfirmDialog;
import app.ui.list.SelectionAdapter;

import app.util2.Settings2;
import app.util2.ThemeColors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SelectionBarFragment extends BaseFragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    @Nullable
    public SelectionAdapter adapter;
    private LinearLayout deleteButton;
    private TextView statusText;
    private ImageView deleteIcon;
    private TextView deleteText;
    private View emptyView;
    private ImageView emptyIcon;
    private TextView emptyText;

    public SelectionBarFragment() {
    }

    @Nullable
    private Set<Long> getSelectedIds() {
        return adapter == null ? null : adapter.getSelectedIds();
    }

    private MediaListFragment getParentCallback() {
        // Assumes the parent fragment is a MediaListFragment; returns null when not nested.
        return getParentFragment() == null ? null : (MediaListFragment) getParentFragment();
    }

    /**
     * True only for a non-empty path to an existing, writable file.
     */
    private boolean isWritable(String path) {
        if (!TextUtils.isEmpty(path)) {
            final File videoFile = new File(path);
            return videoFile.exists() &&
                    videoFile.canWrite();
        } else {
            return false;
        }
    }

    /**
     * The path of each entry is the value returned by getHash(). Selected entries whose file is
     * deleted are dropped; unselected ones and failed deletions stay. For example, with 3 selected
     * and 2 deleted, a toast is shown and one selected row remains.
     */
    private void deleteSelected(Set<Long> selectedIds) {
        List<String> paths = new ArrayList<>();
        List<MediaEntity> items = adapter.items;
        if (items == null) {
            return;
        }
        List<MediaEntity> newItems = new ArrayList<>();
        for (MediaEntity mediaEntity : items) {
            if (selectedIds.contains(mediaEntity.getId()) &&
                    isWritable(mediaEntity.getHash()) && new File(mediaEntity.getHash()).delete()) {
                paths.add(mediaEntity.getHash());
            } else {
                newItems.add(mediaEntity);
            }
        }
        // Some selected files could not be deleted
        if (paths.size() != selectedIds.size()) {
            Toast.makeText(getMainActivity(), getMainActivity().getString(AppResourceIds.deleteFailedMessage), Toast.LENGTH_SHORT).show();
        }
        // Runs a second delete on any deleted path that still exists.
        for (String path : paths) {
            final File videoFile = new File(path);
            if (videoFile.exists()) {
                videoFile.delete();
            }
        }

        MediaListFragment callback = getParentCallback();
        // The parent rebuilds with the remaining entries, then selection mode is left and the
        // toolbar reset.
        if (callback != null) {
            callback.showItems(newItems, true);
            setActionsVisible(false);
            clearSelection();
            callback.updateSelectionUi(true, 0, false);
        }
        refreshLibrary();
    }

    public void updateActionState() {
        Set<Long> selectedIds = getSelectedIds();
        MediaListFragment callback = getParentCallback();
        if (callback != null && selectedIds != null && adapter != null) {
            // allChecked is true when the selected count equals the row count: 4 rows with 4
            // selected gives the deselect-all label.
            callback.updateSelectionUi(!adapter.isSelectionMode(), selectedIds.size(), adapter.getItemCount() == selectedIds.size());
        }
        if (deleteButton != null) {
            // Delete is enabled only with at least one selection; the icon is dimmed to half alpha
            // otherwise.
            boolean selected = selectedIds != null && selectedIds.size() > 0;
            deleteButton.setEnabled(selected);
            deleteText.setEnabled(selected);
            deleteIcon.setAlpha(selected ? 1f : 0.5f);
        }
    }

    public void clearSelection() {
        if (adapter != null) {
            adapter.selectAll(false);
        }
        updateActionState();
    }

    @MainThread
    public void attachAdapter(@NonNull ListCallback callbacks) {
        // Creates the adapter once, and only after the view exists.
        if (adapter == null && recyclerView != null) {
            this.adapter = new SelectionAdapter(callbacks);
            recyclerView.setAdapter(adapter);
        }
    }

    public boolean isSelecting() {
        if (adapter == null) {
            return false;
        } else {
            return adapter.getSelectionMode();
        }
    }

    public void toggleItem(long id) {
        // Does nothing without an adapter, because getSelectedIds then returns null.
        if (getSelectedIds() != null) {
            if (adapter != null) {
                adapter.toggleSelected(id);
            }
            updateActionState();
        }
    }

    public void refreshLibrary() {
        // Acts only while importMediaDialogSync is set and an instance is available.
        if (getMainActivity() != null && Settings2.importMediaDialogSync.read(getMainActivity())) {
            TorrentDatabase database = TorrentDatabase.getInstance();
            if (database != null) {
                database.pause();
                database.decRefCount();
            }
        }
    }

    public void selectAll() {
        if (adapter != null) {
            adapter.selectAll(true);
        }
        updateActionState();
    }

    public void setActionsVisible(boolean active) {
        if (active) {
            // Needs deleteButton, so onCreateView must have run.
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.setSelectionMode(active);
        }
    }

    @MainThread
    public boolean updateItems(@Nullable List<MediaEntity> items, long excludeIndex, long includeLevel, boolean force) {
        MediaListFragment callback = getParentCallback();
        if (adapter == null && callback != null) {
            callback.attachBar();
        }

        boolean hasValue = false;
        if (adapter != null) {
            boolean empty = items == null || items.isEmpty();
            adapter.setItems(items, excludeIndex, includeLevel, force);
            emptyView.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
            recyclerView.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
            hasValue = true;
        }
        return hasValue;
    }

    @Override
    public void onClick(View view) {
        if (adapter != null && getMainActivity() != null) {
            // The set is taken when the dialog opens, and the listener deletes that same set.
            Set<Long> selectedIds = adapter.getSelectedIds();
            DeleteConfirmDialog dialog = new DeleteConfirmDialog(getMainActivity());
            dialog.setSelectedIds(selectedIds);
            dialog.setListener(() -> deleteSelected(selectedIds));
            dialog.show();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(LayoutIds.selectionBarFragment, container, false);
        emptyView = content.findViewById(ResourceIds2.emptyView);
        // This local is the text inside emptyView and gets the no-videos message; the field of the
        // same name is looked up from ResourceIds2.emptyText below and is the one themed in
        // onResume.
        TextView emptyText = emptyView.findViewById(ResourceIds2.emptyViewText);
        if (getMainActivity() != null) {
            emptyText.setText(getMainActivity().getString(AppResourceIds.noVideosMessage));
        }

        recyclerView = content.findViewById(ResourceIds2.recyclerView);

        deleteButton = content.findViewById(ResourceIds2.deleteButton);
        deleteButton.setOnClickListener(this);
        deleteButton.setEnabled(false);

        deleteIcon = content.findViewById(ResourceIds2.deleteIcon);
        deleteText = content.findViewById(ResourceIds2.deleteText);
        deleteIcon.setAlpha(0.5f);
        deleteText.setEnabled(false);

        statusText = content.findViewById(ResourceIds2.statusText);

        emptyIcon = content.findViewById(ResourceIds2.emptyIcon);
        this.emptyText = content.findViewById(ResourceIds2.emptyText);

        refreshLibrary();

        return content;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshLibrary();

        // Background and text colours are applied again on each resume so they follow the current
        // theme.
        boolean dark = ThemeColors.isDarkTheme(getMainActivity());
        deleteButton.setBackgroundResource(dark ? ResourceIds.deleteButtonBgDark : ResourceIds.deleteButtonBgLight);

        statusText.setTextColor(ThemeColors.getColorById(getMainActivity(),
                dark ? ColorIds.statusTextDark : ColorIds.statusTextLight));
        statusText.setBackgroundResource(dark ? ResourceIds.statusTextBgDark : ResourceIds.statusTextBgLight);

        ThemeColors.setDisabledTextColors(getMainActivity(), emptyText);

        emptyIcon.setBackgroundResource(dark ? ResourceIds.emptyIconBgDark : ResourceIds.emptyIconBgLight);
        if (adapter != null) {
            // Rebinds every row so the rows also pick up the current theme.
            adapter.notifyDataSetChanged();
        }
    }
}
