/*
 * Lists every torrent held by TorrentSelector through a SlidingTorrentAdapter, switching between
 * the list and an empty view and keeping a counted title. onCreateView builds the adapter and
 * registers serviceListener; when the service reports a binder, connectionListener is added as a
 * monitor, and its connection states turn the adapter's selection mode on or off. Selection and
 * grid-mode changes go to the parent TorrentTabsFragment as a promo flag and a selected count.
 * onDestroyView unregisters both listeners and drops the adapter, so most methods check the
 * adapter for null first; onResume reapplies theme colors.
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
import app.adapter.SlidingTorrentAdapter;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaListFragment extends BaseListFragment<SlidingTorrentAdapter>
        implements SelectableAdapter.ItemActionListener, View.OnClickListener {

    /**
     * These views are set in onCreateView; methods that use them without checks expect the view to
     * exist.
     */
    private RecyclerView recyclerView;
    private View emptyView;
    private ImageView iconView;
    private TextView firstButton;
    private TextView actionButton;
    private TextView countText;

    @NonNull
    private final CoreServiceCallback serviceListener = new CoreServiceCallback() {
        @Override
        @MainThread
        public void onStateChanged(@NonNull CoreService.LocalBinder binder) {
            // Attaches connectionListener as a monitor on the binder so connection state can reach
            // the adapter.
            binder.addMonitor(connectionListener);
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

    private final ConnectionListener connectionListener = new MediaConnectionListener(this);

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

        // The default promo shows unless the adapter is in grid mode. Example: grid mode on with 3
        // selected IDs gives updateSelectionUI(false) and a count of 3; no adapter gives true and
        // 0.
        boolean showDefaultPromo;
        if (selected == null) {
            showDefaultPromo = true;
        } else if (adapter == null) {
            showDefaultPromo = true;
        } else {
            showDefaultPromo = !adapter.isGridMode();
        }

        container.updateSelectionUI(showDefaultPromo);
        container.updateSelectedAudioCount(selected != null ? selected.size() : 0);
    }

    @Override
    public void deselectAll() {
        if (adapter != null) {
            adapter.selectAll(false);
        }
        // Runs even without an adapter; the parent then gets a count of 0 from the empty set
        // getSelectedIds returns.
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
        if (adapter == null) {
            return;
        }

        // Grid mode is set before the parent reads it back, so enabling shows the bottom actions
        // and passes false to updateSelectionUI.
        adapter.setGridMode(enabled);
        TorrentTabsFragment container = (TorrentTabsFragment) getParentFragment();
        if (container != null) {
            container.setBottomActionsVisible(enabled);
            container.updateSelectionUI(!adapter.isGridMode());
        }
    }

    @Override
    public void enableSelection() {
        if (adapter != null) {
            // Unlike setSelectMode, this leaves the parent tabs fragment untouched.
            adapter.setGridMode(true);
        }
    }

    public boolean isParentActive() {
        TorrentTabsFragment container = (TorrentTabsFragment) getParentFragment();
        return (container != null) && container.isActive();
    }

    public void startParentAction() {
        TorrentTabsFragment container = (TorrentTabsFragment) getParentFragment();
        if (container != null) {
            container.showBottomActions();
        }
    }

    @Override
    public void onTorrentIdsChanged(@NonNull long[] ids) {
        if (adapter == null) {
            return;
        }

        // Rows come from the full torrent collection in TorrentSelector, in its iteration order.
        Collection<TorrentEntity> torrents = TorrentSelector.getInstance().getTorrents();
        List<Long> values = new ArrayList<>();
        for (TorrentEntity torrent : torrents) {
            values.add(torrent.getId());
        }

        // Example: three torrents hide the empty view and set the title to the list title plus "
        // (3)"; none clears the adapter with null, shows the empty view and ends the title in "
        // (0)".
        if (values.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Copied into a primitive array because setItemIds takes long[].
            long[] mediaIds = new long[values.size()];
            for (int index = 0; index < values.size(); ++index) {
                mediaIds[index] = values.get(index);
            }
            adapter.setItemIds(mediaIds);
            String title = activity.getString(AppResourceIds.mediaListTitle) + " (" + mediaIds.length + ")";
            countText.setText(title);
        } else {
            adapter.setItemIds(null);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            countText.setText(activity.getString(AppResourceIds.mediaListTitle) + " (0)");
        }
    }

    public void toggleSelection(long ident) {
        // The selector is fetched only while an adapter exists, so a destroyed view returns early
        // here.
        TorrentSelector selector = (adapter == null) ? null : TorrentSelector.getInstance();
        if (selector == null || getSelectedIds() == null) {
            return;
        }

        adapter.toggleSelection(ident);
        // Read before selectTorrentById replaces it; 0 means nothing was selected. Example:
        // previous 5 and ident 7 refresh rows 5 and 7; previous 7 and ident 7 refresh row 7 only.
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
        // No-op when there is no parent tabs fragment.
        TorrentTabsFragment container = (TorrentTabsFragment) getParentFragment();
        if (container != null) {
            container.refreshCurrentPage();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the action button is handled; it makes the parent tabs fragment refresh.
        if (view.getId() == ResourceIds2.actionButton) {
            TorrentTabsFragment container = (TorrentTabsFragment) getParentFragment();
            if (container != null) {
                container.refresh();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        activity = getMainActivity();
        // Without the main activity no view is built, so the view fields stay null.
        if (activity == null) {
            return null;
        }

        View root = inflater.inflate(LayoutIds.mediaListFragment, container, false);
        recyclerView = root.findViewById(ResourceIds2.itemList);
        emptyView = root.findViewById(ResourceIds2.emptyView);
        iconView = root.findViewById(ResourceIds2.iconImage);
        firstButton = root.findViewById(ResourceIds2.hintText);
        firstButton.setVisibility(View.VISIBLE);
        root.findViewById(ResourceIds2.secondaryText).setVisibility(View.GONE);
        actionButton = root.findViewById(ResourceIds2.actionButton);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(this);
        countText = root.findViewById(ResourceIds2.listTitle);

        // getItemAnimator may return null, hence the check before disabling change animations,
        // which keeps item refreshes from cross-fading.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        CoreServiceHandle handle = CoreServiceHandle.instance;
        // Built with the service handle's network flag and given stable IDs; it must be attached
        // before showSelectionMenu binds its header to the list.
        adapter = new SlidingTorrentAdapter(activity, this, handle.isNetworkAllowed());
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        showSelectionMenu();

        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }
        handle.addCallback(serviceListener);
        // The list stays hidden until onTorrentIdsChanged finds torrents.
        recyclerView.setVisibility(View.GONE);
        // Registers this fragment in AppUtils.handlers under key 0; the select fragment uses key
        // 2.
        AppUtils.handlers.put(0, this);
        return root;
    }

    @Override
    public void onDestroyView() {
        CoreServiceHandle handle = CoreServiceHandle.instance;
        // Listeners go first; a state runnable already posted later finds adapter null and does
        // nothing.
        handle.removeCallback(serviceListener);
        handle.removeListener(connectionListener);
        if (adapter != null) {
            adapter.releaseHeader();
            // Nulling the adapter is what the null checks across this class guard against.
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
        // dark picks the dark text color and backgrounds, otherwise the light ones.
        boolean dark = ThemeColors.isDarkTheme(parent);
        actionButton.setTextColor(ThemeColors.getColorById(parent, dark ? ColorIds.actionTextDark : ColorIds.actionTextLight));
        actionButton.setBackgroundResource(dark ? ResourceIds.actionBackgroundDark : ResourceIds.actionBackgroundLight);
        ThemeColors.setDisabledTextColors(parent, firstButton);
        iconView.setBackgroundResource(dark ? ResourceIds.iconBackgroundDark : ResourceIds.iconBackgroundLight);
    }
}
