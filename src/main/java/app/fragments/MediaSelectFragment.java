/*
 * Lists only the torrents whose IDs appear in SelectionStore, through a SlidingItemAdapter, with a
 * counted title, an empty view and a select-all button. onCreateView builds the adapter, registers
 * serviceListener and loads SelectionStore; the service binder gets selectionListener as a
 * monitor, and onDestroyView unregisters both and drops the adapter. The select-all button hands a
 * SelectionRefreshCallback to AppUtils.collectSelected; when that callback runs, resetFromCallback
 * turns grid mode off and shows the empty state. Selection mode dims the select-all button and
 * reports grid mode and the selected count to the parent TorrentTabsFragment.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.adapter.SelectableAdapter;
import app.adapter.SlidingItemAdapter;
import app.ads.request.InfoHash;
import app.ads.request.MediaType2;
import app.base.AppResourceIds;
import app.base.ColorIds;
import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import app.base.TorrentSelector;
import app.media2.TorrentEntity;
import app.picker.ConnectionListener;
import app.service.ServiceCallbackHelpers;
import app.tabs.TorrentTabsFragment;
import app.util2.ThemeColors;

import com.brinodex.app.main.MainActivity;
import com.brinodex.app.service.CoreService;
import com.brinodex.app.service.CoreServiceCallback;
import com.brinodex.app.service.CoreServiceHandle;

import ui.AppUtils;
import ui.SelectionStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaSelectFragment extends BaseListFragment<SlidingItemAdapter>
        implements View.OnClickListener, SelectableAdapter.ItemActionListener {

    /**
     * Set in onCreateView; the private helpers below use them unchecked, so they must run after
     * it.
     */
    private RecyclerView recyclerView;
    private View emptyView;
    private TextView selectAllButton;
    private TextView addButton;
    private TextView countText;
    private TextView hintView;
    private ImageView iconView;

    @NonNull
    private final CoreServiceCallback serviceListener = new CoreServiceCallback() {
        @Override
        @MainThread
        public void onStateChanged(@NonNull CoreService.LocalBinder binder) {
            // Attaches selectionListener to the binder so connection state can switch the
            // adapter's selection mode.
            binder.addMonitor(selectionListener);
        }

        @Override
        public void onError(String statusText) {
            ServiceCallbackHelpers.onError(this, statusText);
        }

        @Override
        public void onProgress(long currentTime) {
            ServiceCallbackHelpers.onProgress(this, currentTime);
        }

        @Override
        public void onTorrentAdded(MediaType2 mediaType) {
            ServiceCallbackHelpers.onTorrentAdded(this, mediaType);
        }

        @Override
        public void setPaused(boolean paused) {
            ServiceCallbackHelpers.setPaused(this, paused);
        }

        @Override
        public void onReady() {
            ServiceCallbackHelpers.onReady(this);
        }

        @Override
        public void onTorrentUpdated(InfoHash infoHash) {
            ServiceCallbackHelpers.onTorrentUpdated(this, infoHash);
        }

        @Override
        public void onStarted() {
            ServiceCallbackHelpers.onStarted(this);
        }

        @Override
        public void onFinished() {
            ServiceCallbackHelpers.onFinished(this);
        }

        @Override
        public void onStopped() {
            ServiceCallbackHelpers.onStopped(this);
        }
    };

    private final ConnectionListener selectionListener = new SelectConnectionListener(this);

    /**
     * Static entry used by SelectionRefreshCallback to reach the private clearSelection.
     */
    public static void resetFromCallback(MediaSelectFragment fragment) {
        fragment.clearSelection();
    }

    private void showEmptyState() {
        // Hides both the list and the select-all button and resets the title to a count of 0.
        recyclerView.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        showEmptyCount();
    }

    private void clearSelection() {
        if (adapter != null) {
            // Grid mode is turned off before the empty state shows; the adapter's item IDs are
            // left as they are.
            adapter.setGridMode(false);
        }
        showEmptyState();
    }

    private void showEmptyCount() {
        String text = activity.getString(AppResourceIds.mediaSelectTitle) + " (0)";
        countText.setText(text);
    }

    @Override
    public void onItemOpened(View view, long ident) {
        if (adapter != null) {
            adapter.confirmDelete(ident);
        }
    }

    @Override
    public void updateActionButtons() {
        Set<Long> selected = getSelectedIds();

        TorrentTabsFragment container = (TorrentTabsFragment) getParentFragment();
        if (container == null) {
            return;
        }

        // The default promo shows unless the adapter is in grid mode. Example: grid mode on with 2
        // selected IDs gives updateSelectionUI(false) and updateSelectedCount(2); no adapter gives
        // true and 0.
        boolean showDefaultPromo;
        if (selected == null) {
            showDefaultPromo = true;
        } else if (adapter == null) {
            showDefaultPromo = true;
        } else {
            showDefaultPromo = !adapter.isGridMode();
        }

        container.updateSelectionUI(showDefaultPromo);
        container.updateSelectedCount(selected != null ? selected.size() : 0);
    }

    @Override
    public void deselectAll() {
        if (adapter != null) {
            adapter.selectAll(false);
        }
        // Runs even without an adapter, in which case the parent receives a count of 0.
        updateActionButtons();
    }

    @Override
    public int getSelectedCount() {
        // Uses the adapter's visible count, not the size of the selected ID set.
        return (adapter == null) ? 0 : adapter.visibleCount();
    }

    @Nullable
    @Override
    public Set<Long> getSelectedIds() {
        return (adapter == null) ? new HashSet<>() : adapter.getSelectedIds();
    }

    @Override
    public void showSelectionMenu() {
        if (adapter != null) {
            adapter.bindHeader(activity, recyclerView, this);
        }
    }

    @Override
    public void onItemDelete(View view, long ident) {
        if (adapter != null) {
            adapter.openItem(ident);
        }
    }

    @Override
    public void selectAll() {
        if (adapter != null) {
            adapter.selectAll(true);
        }
        updateActionButtons();
    }

    @Override
    public void setSelectMode(boolean enabled) {
        // Returns before the view exists, so neither the adapter nor the parent is touched then.
        if (selectAllButton == null) {
            return;
        }

        // While selecting, select-all is disabled and drawn at half opacity; on leaving, it shows
        // only when the adapter holds items. Example: 0 items hides it, 4 items show it at full
        // opacity.
        if (enabled) {
            selectAllButton.setEnabled(false);
            selectAllButton.setAlpha(0.5f);
        } else {
            if (getItemCount() <= 0) {
                selectAllButton.setVisibility(View.GONE);
            } else {
                selectAllButton.setVisibility(View.VISIBLE);
            }
            selectAllButton.setAlpha(1.0f);
            selectAllButton.setEnabled(true);
        }

        if (adapter != null) {
            adapter.setGridMode(enabled);
        }
        TorrentTabsFragment container = (TorrentTabsFragment) getParentFragment();
        if (container != null) {
            container.setBottomActionsVisible(enabled);
            // Grid mode is already updated here, so enabling passes false to updateSelectionUI.
            if (adapter != null) {
                container.updateSelectionUI(!adapter.isGridMode());
            }
        }
    }

    @Override
    public void enableSelection() {
        if (adapter != null) {
            // Unlike setSelectMode, this leaves the select-all button and the parent untouched.
            adapter.setGridMode(true);
        }
    }

    @Override
    public void onTorrentIdsChanged(@NonNull long[] ids) {
        if (adapter == null) {
            return;
        }

        // Keeps torrents whose ID, as a decimal string, is in SelectionStore's ID collection; for
        // example torrent 42 is kept when that collection contains "42".
        Collection<TorrentEntity> torrents = TorrentSelector.getInstance().getTorrents();
        List<Long> values = new ArrayList<>();
        for (TorrentEntity torrent : torrents) {
            if (SelectionStore.getInstance().getIds().contains(String.valueOf(torrent.getId()))) {
                values.add(torrent.getId());
            }
        }

        // Example: two matches show the list and select-all and set the title to the select title
        // plus " (2)"; no matches clear the adapter with null and show the empty state.
        if (values.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Copied to a primitive array because setItemIds takes long[].
            long[] mediaIds = new long[values.size()];
            for (int index = 0; index < values.size(); ++index) {
                mediaIds[index] = values.get(index);
            }
            adapter.setItemIds(mediaIds);
            String text = activity.getString(AppResourceIds.mediaSelectTitle) + " (" + mediaIds.length + ")";
            countText.setText(text);
            selectAllButton.setVisibility(View.VISIBLE);
        } else {
            adapter.setItemIds(null);
            showEmptyState();
        }
    }

    public int getItemCount() {
        // 0 once the adapter has been released.
        return (adapter != null) ? adapter.size() : 0;
    }

    public boolean isParentActive() {
        TorrentTabsFragment container = (TorrentTabsFragment) getParentFragment();
        return (container != null) && container.isActive();
    }

    public void disableSelectAll() {
        // Needs selectAllButton from onCreateView; dims and disables it, then shows the parent's
        // bottom actions.
        selectAllButton.setEnabled(false);
        selectAllButton.setAlpha(0.5f);
        TorrentTabsFragment container = (TorrentTabsFragment) getParentFragment();
        if (container != null) {
            container.showBottomActions();
        }
    }

    public void selectItem(long ident) {
        // The selector is fetched only while an adapter exists, so a destroyed view returns early
        // here.
        TorrentSelector selector = (adapter == null) ? null : TorrentSelector.getInstance();
        if (selector == null || getSelectedIds() == null) {
            return;
        }

        adapter.toggleSelection(ident);
        // Read before selectTorrentById replaces it; 0 means nothing was selected. Example:
        // previous 3 and ident 9 refresh rows 3 and 9; previous 9 and ident 9 refresh row 9 only.
        long previous = selector.getTorrentId();
        selector.selectTorrentById(ident);
        // Refresh both the previously selected row and the newly selected one.
        if (previous != ident && previous != 0L && adapter != null) {
            adapter.notifyItemUpdated(previous);
        }
        if (adapter != null) {
            adapter.notifyItemUpdated(ident);
        }
        updateActionButtons();
    }

    public void openParentPanel() {
        TorrentTabsFragment container = (TorrentTabsFragment) getParentFragment();
        if (container != null) {
            container.refreshCurrentPage();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds2.selectAllButton) {
            // The reset to an empty, non-grid state happens only if the passed
            // SelectionRefreshCallback's onAction runs.
            AppUtils.collectSelected(getMainActivity(), new SelectionRefreshCallback(this));
        } else if (id == ResourceIds2.actionButton) {
            // The action button cancels in the parent tabs fragment before asking it to refresh.
            TorrentTabsFragment container = (TorrentTabsFragment) getParentFragment();
            if (container != null) {
                container.onCancelled();
                container.refresh();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        activity = getMainActivity();
        // Without the main activity no view is built and the view fields stay null.
        if (activity == null) {
            return null;
        }

        View root = inflater.inflate(LayoutIds.mediaSelectFragment, container, false);
        recyclerView = root.findViewById(ResourceIds2.itemList);
        emptyView = root.findViewById(ResourceIds2.emptyView);
        countText = root.findViewById(ResourceIds2.selectTitle);
        selectAllButton = root.findViewById(ResourceIds2.selectAllButton);
        hintView = root.findViewById(ResourceIds2.hintText);
        hintView.setVisibility(View.VISIBLE);
        root.findViewById(ResourceIds2.secondaryText).setVisibility(View.GONE);
        addButton = root.findViewById(ResourceIds2.actionButton);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(this);
        iconView = root.findViewById(ResourceIds2.iconImage);
        selectAllButton.setOnClickListener(this);

        // getItemAnimator may return null, hence the check before disabling change animations.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        CoreServiceHandle handle = CoreServiceHandle.instance;
        // Built with the service handle's network flag; it must be attached before
        // showSelectionMenu binds its header to the list.
        adapter = new SlidingItemAdapter(this, handle.isNetworkAllowed());
        recyclerView.setAdapter(adapter);
        showSelectionMenu();

        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }
        handle.addCallback(serviceListener);
        // The title shows a count of 0 until onTorrentIdsChanged finds matching torrents.
        showEmptyCount();
        // Loads SelectionStore, whose IDs onTorrentIdsChanged filters against.
        SelectionStore.getInstance().load();
        // Registers this fragment in AppUtils.handlers under key 2; the torrent list uses key 0.
        AppUtils.handlers.put(2, this);
        return root;
    }

    @Override
    public void onDestroyView() {
        CoreServiceHandle handle = CoreServiceHandle.instance;
        handle.removeCallback(serviceListener);
        // Listeners go first; a state runnable already posted later finds adapter null and does
        // nothing.
        handle.removeListener(selectionListener);
        if (adapter != null) {
            adapter.releaseHeader();
            adapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity parent = getMainActivity();
        if (parent == null) {
            return;
        }

        ThemeColors.setAccentTextColors(parent, countText);
        ThemeColors.setHighlightTextColors(parent, selectAllButton);
        // dark picks the dark variant of each color, background and select-all drawable, otherwise
        // the light one.
        boolean dark = ThemeColors.isDarkTheme(parent);
        addButton.setTextColor(ThemeColors.getColorById(parent, dark ? ColorIds.actionTextDark : ColorIds.actionTextLight));
        addButton.setBackgroundResource(dark ? ResourceIds.actionBackgroundDark : ResourceIds.actionBackgroundLight);
        ThemeColors.setDisabledTextColors(parent, hintView);
        iconView.setBackgroundResource(dark ? ResourceIds.iconBackgroundDark : ResourceIds.iconBackgroundLight);
        ThemeColors.setStartDrawable(parent, selectAllButton, dark ? ResourceIds.selectAllDrawableDark : ResourceIds.selectAllDrawableLight);
    }
}
