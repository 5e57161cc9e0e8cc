/*
 * Lists the torrents from TorrentSelector that report no size in a RecyclerView backed by
 * SlidingLabelAdapter, with a count label or an empty view when none remain. onCreateView builds
 * the views and adapter and registers a service callback. When the service reports its binder,
 * that callback adds a ConnectionStateListener, which turns adapter selection mode on only while
 * connected. A toggle button starts or stops all torrents through CoreServiceHandle, and selection
 * changes are pushed to the parent TorrentTabsFragment. onDestroyView unregisters both listeners
 * and drops the adapter, after which the null checks here skip the adapter calls.
 */
package app.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.brinodex.app.service.CoreService;
import com.brinodex.app.service.CoreServiceCallback;
import com.brinodex.app.service.CoreServiceHandle;

import app.ads.request.InfoHash;
import app.ads.request.MediaType2;
import app.adapter.SelectableAdapter;
import app.adapter.SlidingLabelAdapter;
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
import ui.AppUtils;
import ui.SelectionStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectionListFragment extends BaseListFragment<SlidingLabelAdapter> implements View.OnClickListener, SelectableAdapter.ItemActionListener {
    /**
     * Cancels and then refreshes the parent tabs when clicked, and is made visible in
     * onCreateView.
     */
    private TextView actionButton;
    /**
     * The select button
     */
    private TextView selectButton;

    /**
     * Shows the listTitle string followed by the count in parentheses, for example listTitle plus
     * " (0)" in the empty state.
     */
    private TextView countText;

    /**
     * Visible instead of the list and the select button whenever no sizeless torrent is available.
     */
    private View emptyView;

    private RecyclerView recyclerView;

    private TextView hintText;

    private ImageView statusIcon;

    /**
     * Forwards each service event except onStateChanged to ServiceCallbackHelpers, passing this
     * callback itself.
     */
    @NonNull
    private final CoreServiceCallback coreListener = new CoreServiceCallback() {
        @Override
        public void setPaused(boolean isPaused) {
            ServiceCallbackHelpers.setPaused(this, isPaused);
        }

        @Override
        public void onError(String errorMessage) {
            ServiceCallbackHelpers.onError(this, errorMessage);
        }

        @Override
        public void onStarted() {
            ServiceCallbackHelpers.onStarted(this);
        }

        @Override
        public void onStopped() {
            ServiceCallbackHelpers.onStopped(this);
        }

        @Override
        public void onReady() {
            ServiceCallbackHelpers.onReady(this);
        }

        @Override
        @MainThread
        public void onStateChanged(@NonNull CoreService.LocalBinder binder) {
            // Hands the binder the same connectionListener instance that onDestroyView later
            // removes.
            binder.addMonitor(SelectionListFragment.this.connectionListener);
        }

        @Override
        public void onProgress(long progress) {
            ServiceCallbackHelpers.onProgress(this, progress);
        }

        @Override
        public void onTorrentAdded(MediaType2 type) {
            ServiceCallbackHelpers.onTorrentAdded(this, type);
        }

        @Override
        public void onTorrentUpdated(InfoHash hash) {
            ServiceCallbackHelpers.onTorrentUpdated(this, hash);
        }

        @Override
        public void onFinished() {
            ServiceCallbackHelpers.onFinished(this);
        }
    };

    /**
     * A single instance is kept so that the object the binder receives is the one unregistered on
     * teardown.
     */
    private final ConnectionListener connectionListener = new ConnectionStateListener(this);

    /**
     * Returns false as soon as one torrent is complete, has no size, and is either not queued or
     * seen while the network is allowed. A missing selector or an empty list gives true. Example:
     * with the network disallowed, a queued complete torrent is skipped, so it cannot make the
     * result false.
     */
    private boolean areAllCompleted() {
        TorrentSelector selector = TorrentSelector.getInstance();
        if (selector != null) {
            boolean networkEnabled = CoreServiceHandle.instance.isNetworkAllowed();
            for (TorrentEntity torrent : selector.getTorrents()) {
                if (((networkEnabled || !torrent.isQueued()) && torrent.isComplete()) && !torrent.hasSize()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the empty-state label in the same format as onTorrentIdsChanged, with a fixed count
     * of zero.
     */
    private void resetCountText() {
        String base = activity.getString(AppResourceIds.listTitle);
        String count = base + " (0)";
        countText.setText(count);

    }

    /** Shows a centered toast with a custom text view. */
    @Deprecated
    private void showEmptyToast() {
        // A custom text view replaces the default toast layout, and duration 0 is the short toast
        // length.
        Toast toast = new Toast(activity);
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView textView = (TextView) View.inflate(activity, LayoutIds.toastText, null);
        textView.setText(activity.getString(AppResourceIds.completedToastText));
        toast.setView(textView);
        toast.setDuration(0);
        toast.show();
    }

    @Override
    public void onItemOpened(View container, long itemId) {
        SelectableAdapter baseAdapter = adapter;
        if (baseAdapter == null) {
        } else {
            ((SlidingLabelAdapter) baseAdapter).confirmDelete(itemId);
        }
    }

    @Override
    public void updateActionButtons() {
        Set<Long> selectedIds = getSelectedIds();
        TorrentTabsFragment parent = (TorrentTabsFragment) getParentFragment();

        if (parent == null) {
            return;
        }

        if (selectedIds != null) {
            SelectableAdapter baseAdapter = adapter;
            if (baseAdapter == null) {
                parent.updateSelectionUI(true);
            } else {
                boolean closeAfterEdit = true;
                if (((SlidingLabelAdapter) baseAdapter).isGridMode()) {
                    closeAfterEdit = false;
                }
                parent.updateSelectionUI(closeAfterEdit);
            }
        } else {
            parent.updateSelectionUI(true);
        }
        parent.updateSelectedAudioCount(selectedIds != null ? selectedIds.size() : 0);
    }

    @Override
    public void deselectAll() {
        SelectableAdapter baseAdapter = adapter;
        if (baseAdapter != null) {
            ((SlidingLabelAdapter) baseAdapter).selectAll(false);
        }
        updateActionButtons();
    }

    @Override
    public int getSelectedCount() {
        SelectableAdapter baseAdapter = adapter;
        return baseAdapter == null ? 0 : ((SlidingLabelAdapter) baseAdapter).visibleCount();
    }

    @Override
    @Nullable
    public Set<Long> getSelectedIds() {
        SelectableAdapter baseAdapter = adapter;
        return baseAdapter == null ? new HashSet<>() : ((SlidingLabelAdapter) baseAdapter).getSelectedIds();
    }

    @Override
    public void showSelectionMenu() {
        SelectableAdapter baseAdapter = adapter;
        if (baseAdapter != null) {
            ((SlidingLabelAdapter) baseAdapter).bindHeader(activity, recyclerView, this);
        }
    }

    @Override
    public void onItemDelete(View container, long itemId) {
        SelectableAdapter baseAdapter = adapter;
        if (baseAdapter != null) {
            ((SlidingLabelAdapter) baseAdapter).openItem(itemId);
        }
    }

    @Override
    public void selectAll() {
        SelectableAdapter baseAdapter = adapter;
        if (baseAdapter != null) {
            ((SlidingLabelAdapter) baseAdapter).selectAll(true);
        }
        updateActionButtons();
    }

    @Override
    public void setSelectMode(boolean value) {
        SelectableAdapter baseAdapter = adapter;
        if (baseAdapter != null) {
            ((SlidingLabelAdapter) baseAdapter).setGridMode(value);
            TorrentTabsFragment torrentTabsFragment = (TorrentTabsFragment) getParentFragment();
            if (torrentTabsFragment != null) {
                torrentTabsFragment.setBottomActionsVisible(value);
                torrentTabsFragment.updateSelectionUI(!adapter.isGridMode());
            }
        }
    }

    @Override
    public void enableSelection() {
        SelectableAdapter baseAdapter = adapter;
        if (baseAdapter != null) {
            ((SlidingLabelAdapter) baseAdapter).setGridMode(true);
        }
    }

    /**
     * Gives false when there is no parent, otherwise whatever parent.isActive reports.
     */
    public boolean isParentSelecting() {
        TorrentTabsFragment parent = (TorrentTabsFragment) getParentFragment();
        if (parent == null) {
            return false;
        } else {
            return parent.isActive();
        }
    }

    @Override
    public void onTorrentIdsChanged(@NonNull long[] result) {
        if (adapter == null) {
            return;
        }

        Collection<TorrentEntity> filteredList = TorrentSelector.getInstance().getTorrents();
        List<Long> availableTorrents = new ArrayList<>();

        for (TorrentEntity entry : filteredList) {
            if (!entry.hasSize()) {
                availableTorrents.add(entry.getId());
            }
        }

        if (availableTorrents.size() > 0) {
            emptyView.setVisibility(View.GONE);
            selectButton.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);

            int itemCount = availableTorrents.size();
            // Copied into a primitive array because setItemIds is given a long[].
            long[] itemArray = new long[itemCount];

            for (int i = 0; i < availableTorrents.size(); i++) {
                itemArray[i] = availableTorrents.get(i);
            }

            adapter.setItemIds(itemArray);

            String categoryName = activity.getString(AppResourceIds.listTitle);
            String categoryLabel = categoryName + " (" + itemCount + ")";
            countText.setText(categoryLabel);
        } else {
            adapter.setItemIds(null);
            recyclerView.setVisibility(View.GONE);

            selectButton.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            resetCountText();
        }
    }

    /**
     * Asks the parent tabs to show their bottom actions, and does nothing when there is no parent.
     */
    public void notifyParentUpdate() {
        TorrentTabsFragment parentFragment = (TorrentTabsFragment) getParentFragment();

        if (parentFragment == null) {
            return;
        }
        parentFragment.showBottomActions();
    }

    @Override
    public void onTreeUpdated(long torrentId) {
        super.onTreeUpdated(torrentId);
        if (!SelectionStore.getInstance().changed) {
            allSelected = areAllCompleted();
            selectButton.setText(allSelected ? AppResourceIds.toggleAllOnText : AppResourceIds.toggleAllOffText);
        }
        TorrentSelector selector = TorrentSelector.getInstance();
        if (selector != null) {
            for (TorrentEntity torrent : selector.getTorrents()) {
                if (!torrent.hasSize() && torrent.getId() == torrentId) {
                    if (SelectionStore.getInstance().changed && torrent.isComplete() && allSelected) {
                        showEmptyToast();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Needs both an adapter and a TorrentSelector, and returns early otherwise. It toggles the row
     * and selects the new torrent, then refreshes both the previously selected row and the new
     * row. Example: previous id 5 and item 7 refresh rows 5 and 7, while a previous id of 7 or 0
     * refreshes only row 7.
     */
    public void selectTorrent(long item) {
        TorrentSelector selector = null;
        if (adapter == null) {
        } else {
            selector = TorrentSelector.getInstance();
        }
        if (selector == null) {
            return;
        }
        if (getSelectedIds() == null) {
            return;
        }
        adapter.toggleSelection(item);
        // Must be read before selectTorrentById replaces it, or the old row would never be
        // refreshed.
        long torrentId = selector.getTorrentId();
        selector.selectTorrentById(item);
        if (torrentId != item && torrentId != 0L) {
            SelectableAdapter adapterInstance = adapter;
            if (adapterInstance != null) {
                ((SlidingLabelAdapter) adapterInstance).notifyItemUpdated(torrentId);
            }
        }
        SelectableAdapter adapterInstance = adapter;

        if (adapterInstance != null) {
            ((SlidingLabelAdapter) adapterInstance).notifyItemUpdated(item);
        }
        updateActionButtons();
    }

    /**
     * Asks the parent tabs to refresh their current page, and does nothing when there is no
     * parent.
     */
    public void notifyParentRefresh() {
        TorrentTabsFragment tabsFragment = (TorrentTabsFragment) getParentFragment();

        if (tabsFragment == null) {
            return;
        }
        tabsFragment.refreshCurrentPage();
    }

    @Override
    public void onClick(View v) {
        int resourceId = v.getId();

        if (resourceId == ResourceIds2.selectButton) {
            // Marks the toggle as user-set, so onTreeUpdated stops recomputing it.
            SelectionStore.getInstance().changed = true;
            CoreServiceHandle serviceHandle = CoreServiceHandle.instance;
            allSelected = !this.allSelected;
            if (allSelected) {
                serviceHandle.startAll();
            } else {
                serviceHandle.stopAll();
            }
            selectButton.setText(allSelected ? AppResourceIds.toggleAllOnText : AppResourceIds.toggleAllOffText);
        } else if (resourceId == ResourceIds2.actionButton) {
            TorrentTabsFragment tabsFragment = (TorrentTabsFragment) getParentFragment();

            if (tabsFragment != null) {
                tabsFragment.onCancelled();
                tabsFragment.refresh();
            }
        }
    }

    /**
     * Shared by onClick, which flips it, and onTreeUpdated, which recomputes it until the user has
     * toggled. It drives the select button label.
     */
    private boolean allSelected;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getMainActivity();
        if (activity == null) {
            return null;
        }
        View view = inflater.inflate(LayoutIds.selectionListFragment, container, false);
        recyclerView = view.findViewById(ResourceIds2.recyclerView);
        countText = view.findViewById(ResourceIds2.countText);
        emptyView = view.findViewById(ResourceIds2.emptyView);
        hintText = view.findViewById(ResourceIds2.hintText);
        hintText.setVisibility(View.VISIBLE);
        statusIcon = view.findViewById(ResourceIds2.statusIcon);
        TextView textView = view.findViewById(ResourceIds2.secondaryText);
        textView.setVisibility(View.GONE);
        actionButton = view.findViewById(ResourceIds2.actionButton);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(this);
        selectButton = view.findViewById(ResourceIds2.selectButton);
        selectButton.setOnClickListener(this);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        CoreServiceHandle serviceHandle = CoreServiceHandle.instance;
        adapter = new SlidingLabelAdapter(activity, this, serviceHandle.isNetworkAllowed());
        // Stable ids let the RecyclerView match rows by torrent id across setItemIds calls.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        showSelectionMenu();
        if (itemAnimator != null) {
            // Turning off change animations stops the cross-fade when a row is redrawn in place.
            itemAnimator.setSupportsChangeAnimations(false);
        }
        serviceHandle.addCallback(coreListener);

        // The empty state stays until the first onTorrentIdsChanged with sizeless torrents
        // replaces it.
        recyclerView.setVisibility(View.GONE);
        selectButton.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        resetCountText();
        AppUtils.handlers.put(1, this);
        return view;
    }

    @Override
    public void onDestroyView() {
        final CoreServiceHandle serviceHandle = CoreServiceHandle.instance;
        serviceHandle.removeCallback(coreListener);
        serviceHandle.removeListener(connectionListener);
        SelectableAdapter adapterInstance = adapter;
        if (adapterInstance != null) {
            ((SlidingLabelAdapter) adapterInstance).releaseHeader();
            adapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        ThemeColors.setAccentTextColors(getMainActivity(), countText);
        ThemeColors.setHighlightTextColors(getMainActivity(), selectButton);
        boolean isDark = ThemeColors.isDarkTheme(getMainActivity());
        actionButton.setTextColor(ThemeColors.getColorById(getMainActivity(), isDark ? ColorIds.colorTextOnDark : ColorIds.colorTextOnLight));

        actionButton.setBackgroundResource(isDark ? ResourceIds.resActionButtonDark : ResourceIds.resActionButtonLight);

        ThemeColors.setDisabledTextColors(getMainActivity(), hintText);

        statusIcon.setBackgroundResource(isDark ? ResourceIds.resStatusIconDark : ResourceIds.resStatusIconLight);
    }
}
