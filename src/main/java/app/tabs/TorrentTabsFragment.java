/*
 * Hosts a three-page tab screen of torrent lists and keeps the shared toolbar, a bottom action bar
 * and a promo bar in step with the selection on the current page. onCreateView builds the pager
 * first, then attaches the tab mediator and registers with the torrent selector, core service and
 * page-change callbacks, all of which onDestroy undoes. Each page fragment is kept in the shared
 * AppUtils.handlers map under its pager position, and currentPageFragment reads that map to route
 * selection, counts and select-mode changes to the visible page. Promo bar visibility is driven by
 * the bottomBarFlags bit set, which is changed only through addBarFlags, clearBarFlags or state
 * restore, and each real change is passed to animateBottomBar. Torrent loads run through
 * LoadTorrentTask, and onTaskFinished accepts only the result of the latest task, then either
 * opens the details screen or starts playback.
 */
package app.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.analytics.EventTracker;
import app.base.AboutLayoutIds;
import app.base.AppResourceIds;
import app.base.BaseApplication;
import app.base.ColorIds;
import app.base.LayoutIds;
import app.base.ListenerHelper;
import app.base.ProStatus;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import app.base.TorrentSelector;
import callback.SelectionListener;
import callbacks.LongEventListener;
import com.brinodex.app.main.MainActivity;
import com.brinodex.app.playerservice.PlaybackState;
import com.brinodex.app.service.CoreService;
import com.brinodex.app.service.CoreServiceCallback;
import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.app.torrent.activity.TorrentDetailActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.safedk.android.utils.Logger;
import app.fragments.BaseListFragment;
import app.fragments.MediaListFragment;
import app.fragments.MediaSelectFragment;
import app.fragments.SelectionListFragment;
import app.main.BasePage;
import app.main.MainTabs;
import app.media.MediaLibrary;
import app.media2.FileEntry;
import app.media2.TorrentEntity;
import promo.PromoItem;
import app.ads.request.FileType;
import app.ads.request.InfoHash;
import app.ads.request.MediaType2;
import app.service.ServiceCallbackHelpers;
import app.share.TorrentShare;
import app.torrent.task.LoadTorrentTask;
import ui.AppUtils;
import ui.DeleteHelper;
import app.util2.Pref;
import app.util2.Settings2;
import app.util2.ThemeColors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public class TorrentTabsFragment
        extends BasePage
        implements View.OnClickListener, SelectionListener, TorrentSelector.Listener, CoreServiceCallback, LongEventListener {
    /**
     * Text returned by getTitle and passed to the toolbar search; set by onQueryChanged and
     * emptied by onConfirmed.
     */
    private String subtitle;
    private TabLayout tabLayout;
    private ViewPager2 pager;
    private TabLayoutMediator tabMediator;
    /**
     * Page titles; their length is also the pager's item count, so the handler map must hold an
     * entry for every index below it.
     */
    private String[] tabTitles;
    /**
     * Most recent load task; onTaskFinished compares against it to drop results from superseded
     * loads.
     */
    private LoadTorrentTask loadTask;
    /**
     * True between onDeactivated and onActivated; while set, updateSelectionUI only switches the
     * toolbar into search mode.
     */
    private boolean actionsDisabled;
    /**
     * Whether the last selection update found everything selected; onPageLoaded uses it to toggle
     * between select-all and deselect-all.
     */
    private boolean allSelected;
    private boolean selectionActive;
    /**
     * Selected counts reported by the pages; updateButtons enables the play and download buttons
     * when their sum is above zero.
     */
    private int selectedCount;
    private int selectedAudioCount;
    /**
     * Flag value for which animateBottomBar shows the promo bar without a slide animation,
     * alongside the value 1.
     */
    private final int defaultState = 0;
    // Bit flags deciding whether the pro promo bar is shown
    private int bottomBarFlags;
    private View promoView;
    /**
     * Filled once by initPromo; only the first item's key is read, when the promo bar is clicked.
     */
    private final ArrayList<PromoItem> promos = new ArrayList<>();
    private LinearLayout promoBar;
    private RelativeLayout playButton;
    private TextView playLabel;
    private RelativeLayout downloadButton;
    private TextView downloadLabel;
    /**
     * Cached results of the last updateSelectionUI call, replayed into the toolbar by applyTheme
     * while selection is active.
     */
    private boolean hasCount;
    private int countLabelRes;
    private String countText;
    /**
     * Restyles the tab labels whenever the pager changes page and then asks the newly current page
     * to refresh its action buttons.
     */
    private final ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            int count = tabLayout.getTabCount();
            for (int i = 0; i < count; i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                // Tabs get a TextView custom view from styleTab, so the cast holds for tabs
                // configured through it; a missing view is skipped.
                TextView customViews = tab != null ? (TextView) tab.getCustomView() : null;
                if (customViews != null) {
                    customViews.setGravity(Gravity.CENTER);
                }
                if (tab != null) {
                    if (tab.getPosition() == position) {
                        if (customViews != null) {
                            customViews.setTypeface(Typeface.DEFAULT_BOLD);
                        }
                    } else {
                        if (customViews != null) {
                            customViews.setTypeface(Typeface.DEFAULT);
                        }
                    }
                }
            }
            // Relies on the handler map holding a fragment for the new position.
            currentPageFragment().updateActionButtons();
        }
    };

    @Override
    public String getTitle() {
        return subtitle;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setupPager must run before setupTabs, because TabLayoutMediator.attach requires the
        // pager to already have an adapter.
        View view = inflater.inflate(LayoutIds.torrentTabsLayout, container, false);
        tabLayout = view.findViewById(ResourceIds2.tabLayout);
        pager = view.findViewById(ResourceIds2.viewPager);
        // Swiping is turned off, so pages change only through tab taps or code.
        pager.setUserInputEnabled(false);
        setupPager();
        promoView = view.findViewById(ResourceIds2.promoBar);
        promoBar = view.findViewById(ResourceIds2.bottomActions);
        playButton = view.findViewById(ResourceIds2.playButton);
        playLabel = view.findViewById(ResourceIds2.playLabel);
        playButton.setOnClickListener(this);
        downloadButton = view.findViewById(ResourceIds2.downloadButton);
        downloadLabel = view.findViewById(ResourceIds2.downloadLabel);
        downloadButton.setOnClickListener(this);
        // Both actions start disabled and dimmed until a page reports a selection through
        // updateSelectedCount or updateSelectedAudioCount.
        playButton.setEnabled(false);
        downloadButton.setEnabled(false);
        // Dimmed labels use 0.4 alpha on a dark theme and 0.5 on a light one, the same values
        // updateButtons and setBottomActionsVisible use.
        float opacity = ThemeColors.isDarkTheme(BaseApplication.getInstance()) ? 0.4f : 0.5f;
        playLabel.setAlpha(opacity);
        downloadLabel.setAlpha(opacity);
        // Runs after promoView is looked up, since initPromo only sets flag 8 and the click
        // listener when that view exists.
        initPromo();
        registerListener();
        setupTabs();
        // Registers this fragment as main tab 0, matching the tab index onResume checks before
        // doing any work.
        MainTabs.fragments.put(0, this);
        return view;
    }

    private void registerListener() {
        TorrentSelector manager = TorrentSelector.getInstance();
        if (manager != null) {
            manager.addListener(this);
        }
    }

    /**
     * Both buttons follow the combined count: for example 2 selected plus 0 audio gives total 2,
     * enabling both at full alpha, while 0 plus 0 disables both and dims the labels.
     */
    private void updateButtons() {
        int total = selectedCount + selectedAudioCount;
        if (playButton != null) {
            playButton.setEnabled(total > 0);
            playLabel.setAlpha(total > 0 ? 1.0f : (ThemeColors.isDarkTheme(BaseApplication.getInstance().mainActivity) ? 0.4f : 0.5f));
        }
        if (downloadButton != null) {
            downloadLabel.setAlpha(total > 0 ? 1.0f : (ThemeColors.isDarkTheme(BaseApplication.getInstance().mainActivity) ? 0.4f : 0.5f));
            downloadButton.setEnabled(total > 0);
        }
    }

    /**
     * Reapplies toolbar state, tab colors and button backgrounds for the current theme; does
     * nothing when the main activity is not available.
     */
    private void applyTheme() {
        MainActivity activity = getMainActivity();
        if (activity == null) {
            return;
        }
        activity.setToolbarTitle(AppResourceIds.torrentsTitle);
        activity.setBackButtonVisible(selectionActive);
        activity.setMoreVisible(true);
        boolean dark = ThemeColors.isDarkTheme(getMainActivity());
        activity.setToolbarIcon(dark ? ResourceIds.toolbarIconDark : ResourceIds.toolbarIconLight);
        activity.setSearchVisible(true);
        activity.setSearchHint(AppResourceIds.searchHint);
        activity.setSearchMode(subtitle, !isActive());
        activity.setPlaceholderVisible(selectionActive);
        // Restores the count text and select-all label cached by updateSelectionUI so the toolbar
        // matches the selection after a theme or resume pass.
        if (selectionActive) {
            activity.setEmptyState(hasCount, countText, countLabelRes);
        }
        tabLayout.setSelectedTabIndicator(ContextCompat.getDrawable(activity,
                dark ? ResourceIds.tabIndicatorDark : ResourceIds.tabIndicatorLight));
        int count = tabLayout.getTabCount();
        int[] colors = new int[]{
                ContextCompat.getColor(activity, dark ? ColorIds.selectedTabColorDark : ColorIds.selectedTabColorLight),
                ContextCompat.getColor(activity, dark ? ColorIds.unselectedTabColorDark : ColorIds.unselectedTabColorLight)
        };
        // The selected state comes first because ColorStateList takes the first matching entry,
        // and the empty state set matches every view.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                TextView tabTextView = (TextView) tab.getCustomView();
                if (tabTextView != null) {
                    tabTextView.setTextColor(colorStateList);
                }
            }
        }
        playButton.setBackgroundResource(dark ? ResourceIds.playButtonBackgroundDark : ResourceIds.playButtonBackgroundLight);
        downloadButton.setBackgroundResource(dark ? ResourceIds.downloadButtonBackgroundDark : ResourceIds.downloadButtonBackgroundLight);
        ThemeColors.setLabelTextColors(activity, playLabel, downloadLabel);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the refresh when the activity is gone or a different main tab is shown, so only
        // the visible tab touches the shared toolbar.
        if (getMainActivity() == null || getMainActivity().getSelectedTabIndex() != 0) {
            return;
        }
        if (tabLayout != null) {
            // Posted to the tab layout's queue so the runnable runs on the UI thread after pending
            // view work; the playback listener is registered only when the view exists.
            tabLayout.post(new HostUpdateRunnable(this));
            MediaLibrary.getInstance().setPlaybackListener(this);
        }
    }

    @Override
    public void onPageLoaded() {
        // Acts as a toggle: if the last update found all items selected it clears them, otherwise
        // it selects all on the current page.
        if (allSelected) {
            currentPageFragment().deselectAll();
        } else {
            currentPageFragment().selectAll();
        }
    }

    @Override
    public void onRefresh() {
        // Enters selection mode; updateSelectionUI(false) then shows the count and back button in
        // the toolbar.
        selectionActive = true;
        currentPageFragment().setSelectMode(true);
        updateSelectionUI(false);
    }

    @Override
    public void onConfirmed() {
        subtitle = "";
    }

    @Override
    public void onCancelled() {
        // Leaves selection mode by clearing the page's selection, restoring the toolbar input, and
        // only then switching the page out of select mode.
        selectionActive = false;
        currentPageFragment().deselectAll();
        updateSelectionUI(true);
        currentPageFragment().setSelectMode(false);
    }

    /**
     * The page may be absent from the handler map, so it is null-checked before leaving select
     * mode.
     */
    public void refresh() {
        BaseListFragment fragment = currentPageFragment();
        if (fragment != null) {
            fragment.setSelectMode(false);
        }
        getMainActivity().showSearchInput();
    }

    @Override
    public void onQueryChanged(String query) {
        subtitle = query;
    }

    /**
     * visible is true when leaving selection mode and false while selecting; selectionActive is
     * stored as its inverse.
     */
    public void updateSelectionUI(boolean visible) {
        Set<Long> selected = getSelectedIds();
        int size = selected.size();

        int selectedCount = getSelectedCount();
        // checked is true only when the page's count is nonzero and equals the size of its
        // selected id set, e.g. 3 and 3, which flips the toolbar label to deselect-all.
        boolean checked = (selectedCount != 0) && (getSelectedCount() == size);
        // While actions are disabled the toolbar just goes into search mode, and allSelected keeps
        // its previous value.
        if (actionsDisabled) {
            getMainActivity().enterSearchMode();
            return;
        }
        getMainActivity().hideResults();
        getMainActivity().setBackButtonVisible(!visible);
        selectionActive = !visible;

        getMainActivity().setPlaceholderVisible(!visible);
        if (visible) {
            getMainActivity().setInputGroupVisible(true);
        } else {
            getMainActivity().setInputGroupVisible(false);
            String countStr = String.valueOf(size);
            String text;
            // Label text by size: 0 gives an empty string, 1 gives "1 Torrent", 5 gives "5
            // Torrents".
            if (size == 0) {
                text = "";
            } else if (size == 1) {
                text = countStr + " Torrent";
            } else {
                text = countStr + " Torrents";
            }
            // Cached so applyTheme can replay the same toolbar state later.
            hasCount = size != -1;
            countLabelRes = checked ? AppResourceIds.deselectAllLabel : AppResourceIds.selectAllLabel;
            countText = text;
            getMainActivity().setEmptyState(size != -1, text, checked ? AppResourceIds.deselectAllLabel : AppResourceIds.selectAllLabel);
        }
        allSelected = checked;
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
    public void onTorrentChanged(TorrentEntity torrent) {
        ListenerHelper.notifyTorrentIfPresent(this, torrent);
    }

    @Override
    public void onProgress(long percent) {
        ServiceCallbackHelpers.onProgress(this, percent);
    }

    @Override
    public void onTorrentAdded(final MediaType2 fileType) {
        ServiceCallbackHelpers.onTorrentAdded(this, fileType);
    }

    @Override
    public void onTorrentUpdated(final InfoHash infoHash) {
        ServiceCallbackHelpers.onTorrentUpdated(this, infoHash);
    }

    @Override
    public void onFinished() {
        ServiceCallbackHelpers.onFinished(this);
    }

    @Override
    public void onSelectionChanged(TorrentEntity torrent, FileEntry file, long[] selectedIds) {
        ListenerHelper.notifySelection(this, torrent, file, selectedIds);
    }

    @Override
    public void onError(String message) {
        ServiceCallbackHelpers.onError(this, message);
    }

    @Override
    public void onStateChanged(CoreService.LocalBinder binder) {
        ServiceCallbackHelpers.onStateChanged(this, binder);
    }

    @Override
    public void onTreeUpdated(long torrentId) {
        ListenerHelper.notifyTorrentId(this, torrentId);
    }

    /**
     * Deferred through runWhenReady with the id captured in a runnable, so it is handled once the
     * main activity signals it is ready.
     */
    @Override
    public void onTorrentSelected(long torrentId) {
        getMainActivity().runWhenReady(new HostPositionRunnable(this, torrentId), false);
    }

    @Override
    public void onTorrentSelected(TorrentEntity torrent) {
        ListenerHelper.clearTorrent(this, torrent);
    }

    @Override
    @MainThread
    public void onItemSelected(@NonNull PlaybackState state) {
        // Shuffle capability sets flag 1; otherwise a next capability clears it; a state with
        // neither leaves the flags unchanged.
        if (state.canShuffle()) {
            addBarFlags(1);
        } else if (state.canNext()) {
            clearBarFlags(1);
        }
    }

    @Override
    public void onTorrentIdsChanged(@NonNull long[] torrentIds) {
        // Marshals the empty-or-not result onto the UI thread before it reaches any view.
        boolean isEmpty = torrentIds.length == 0;
        getMainActivity().runOnUi(new HostFlagRunnable(this, isEmpty));
    }

    @Override
    public void setPaused(boolean paused) {
        ServiceCallbackHelpers.setPaused(this, paused);
    }

    @Override
    public void applyRestoredState(Bundle savedInstanceState) {
        super.applyRestoredState(savedInstanceState);

        // The saved flags are applied only while exactly flag 8 is set, i.e. before
        // setBottomBarState has run.
        if (bottomBarFlags == 8) {
            int prev = bottomBarFlags;
            bottomBarFlags = savedInstanceState.getInt("ProPromoBottomBarVisibileState");
            if (prev != bottomBarFlags) {
                // Animates only on a real change, passing whether the restored value is exactly 2
                // as the visible argument.
                animateBottomBar(bottomBarFlags == 2);
            }
        }
    }

    public void refreshCurrentPage() {
        currentPageFragment().enableSelection();
    }

    public void updateSelectedCount(int count) {
        this.selectedCount = count;
        updateButtons();
    }

    public void updateSelectedAudioCount(int count) {
        this.selectedAudioCount = count;
        updateButtons();
    }

    /**
     * Hiding also disables both buttons and dims their labels; showing does not re-enable them,
     * which is left to updateButtons on the next count change.
     */
    public void setBottomActionsVisible(boolean visible) {
        if (promoBar != null) {
            if (visible) {
                promoBar.setVisibility(View.VISIBLE);
            } else {
                promoBar.setVisibility(View.GONE);
                playButton.setEnabled(false);
                downloadButton.setEnabled(false);
                if (ThemeColors.isDarkTheme(BaseApplication.getInstance().mainActivity)) {
                    playLabel.setAlpha(0.4f);
                    downloadLabel.setAlpha(0.4f);
                } else {
                    playLabel.setAlpha(0.5f);
                    downloadLabel.setAlpha(0.5f);
                }
            }
        }
    }

    /**
     * Unlike setBottomActionsVisible, this does not null-check promoBar, so it must only be called
     * after onCreateView.
     */
    public void showBottomActions() {
        promoBar.setVisibility(View.VISIBLE);
    }

    public boolean isActive() {
        return !actionsDisabled;
    }

    @Override
    public void onActivated() {
        actionsDisabled = false;
    }

    @Override
    public void onDeactivated() {
        actionsDisabled = true;
    }

    /**
     * Schedules the details screen for the current torrent and returns false in every case.
     */
    @Override
    public boolean isBackEnabled() {
        openCurrentDetails();
        return false;
    }

    private void openCurrentDetails() {
        TorrentSelector provider = TorrentSelector.getInstance();
        if (provider != null) {
            long torrentId = provider.getTorrentId();
            // An id of 0 means no torrent is selected, so nothing is scheduled; otherwise the
            // runnable runs after a 250 ms delay.
            if (torrentId != 0) {
                getMainActivity().runDelayed(new HostDelayRunnable(this, torrentId), 250L);
            }
        }
    }

    private void onClearRequested(long torrentId) {
        clearCurrentTorrentIf(torrentId);
    }

    /**
     * Clears the selection only if the given id is still the selected one, so a stale request
     * cannot drop a newer choice.
     */
    private void clearCurrentTorrentIf(long torrentId) {
        TorrentSelector provider = TorrentSelector.getInstance();
        if (provider != null && provider.getTorrentId() == torrentId) {
            clearCurrentTorrent();
        }
    }

    private void clearCurrentTorrent() {
        TorrentSelector provider = TorrentSelector.getInstance();
        if (provider != null) {
            // Selecting id 0 resets the selector to having no torrent.
            provider.selectTorrentById(0L);
        }
    }

    private int getSelectedCount() {
        return currentPageFragment().getSelectedCount();
    }

    @Override
    public void writeState(Bundle outState) {
        // Saved under the same key that applyRestoredState reads back.
        outState.putInt("ProPromoBottomBarVisibileState", bottomBarFlags);
    }

    /**
     * Returns the entry the shared handler map holds for the pager's current position, or null if
     * the map has none for it.
     */
    private BaseListFragment currentPageFragment() {
        int pos = pager.getCurrentItem();
        return AppUtils.handlers.get(pos);
    }

    private Set<Long> getSelectedIds() {
        return currentPageFragment().getSelectedIds();
    }

    @Override
    public void onDestroy() {
        // Undoes each registration made in onCreateView so the singletons stop calling into a
        // destroyed fragment.
        super.onDestroy();
        TorrentSelector manager = TorrentSelector.getInstance();
        if (manager != null) {
            manager.removeListener(this);
        }
        CoreServiceHandle.instance.removeCallback(this);
        if (pager != null) {
            pager.unregisterOnPageChangeCallback(pageChangeListener);
        }
        if (tabMediator != null) {
            tabMediator.detach();
        }
    }

    /**
     * Attaching the mediator before registering the page callback lets the mediator create the
     * tabs first; the core service callback is also added here and removed in onDestroy.
     */
    private void setupTabs() {
        CoreServiceHandle.instance.addCallback(this);
        tabMediator = new TabLayoutMediator(tabLayout, pager, new HostTabSelectedListener(this));
        tabMediator.attach();
        pager.registerOnPageChangeCallback(pageChangeListener);
    }

    private void setupPager() {
        tabTitles = new String[]{
                getString(AppResourceIds.playlists),
                getString(AppResourceIds.content),
                getString(AppResourceIds.downloading)
        };

        // Page fragments are stored by position in a shared map so currentPageFragment and
        // createFragment resolve the same instances.
        AppUtils.handlers.put(0, new MediaListFragment());
        AppUtils.handlers.put(1, new SelectionListFragment());
        AppUtils.handlers.put(2, new MediaSelectFragment());

        pager.setAdapter(new FragmentStateAdapter(getChildFragmentManager(), getLifecycle()) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // If the shared map has been emptied by the time the adapter asks, the same three
                // page types are put back before lookup.
                if (AppUtils.handlers.size() == 0) {
                    AppUtils.handlers.put(0, new MediaListFragment());
                    AppUtils.handlers.put(1, new SelectionListFragment());
                    AppUtils.handlers.put(2, new MediaSelectFragment());
                }
                BaseListFragment fragment = AppUtils.handlers.get(position);
                // Any position without a map entry fails here with NullPointerException instead of
                // returning a null fragment.
                Objects.requireNonNull(fragment);
                return (Fragment) fragment;
            }

            @Override
            public int getItemCount() {
                return tabTitles.length;
            }
        });
    }

    /**
     * Tabs always start with the light-theme colors; applyTheme later swaps in dark colors when
     * needed.
     */
    private void styleTab(TabLayout.Tab tab, int index) {
        TextView tabTextView = new TextView(BaseApplication.getInstance().mainActivity);
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };

        int[] colors = new int[]{
                ContextCompat.getColor(BaseApplication.getInstance().mainActivity, ColorIds.selectedTabColorLight),
                ContextCompat.getColor(BaseApplication.getInstance().mainActivity, ColorIds.unselectedTabColorLight)
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        tabTextView.setText(tabTitles[index]);
        tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tabTextView.setTextColor(colorStateList);
        // Index 0 starts bold because the pager opens on the first page; the page-change callback
        // moves the bold style afterward.
        if (index == 0) {
            tabTextView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            tabTextView.setTypeface(Typeface.DEFAULT);
        }
        tab.setCustomView(tabTextView);
    }

    @Override
    public void onClick(View clicked) {
        int id = clicked.getId();
        // The download button leads to the delete confirmation for the selected ids, while the
        // play button leads to sharing them.
        if (id == ResourceIds2.downloadButton) {
            Set<Long> selectedIds = getSelectedIds();
            showSelectedDialog(selectedIds);
        } else if (id == ResourceIds2.playButton) {
            handleSelectedAction();
        }
    }

    private void handleSelectedAction() {

        Set<Long> selectedIds = getSelectedIds();

        // An empty selection leaves activity null and therefore selector null, so nothing happens
        // without a selection.
        MainActivity activity = selectedIds.isEmpty() ? null : BaseApplication.getInstance().mainActivity;
        TorrentSelector selector = (activity != null) ? TorrentSelector.getInstance() : null;
        if (selector == null) {
            return;
        }
        Collection<TorrentEntity> torrents = selector.getTorrents();
        ArrayList<TorrentEntity> selected = new ArrayList<>();

        // Keeps only the selector's torrents whose ids are in the selection; ids with no matching
        // torrent are dropped.
        for (TorrentEntity torrent : torrents) {
            if (selectedIds.contains(torrent.getId())) {
                selected.add(torrent);
            }
        }

        TorrentShare.shareTorrents(activity, selected);
    }

    private void showSelectedDialog(Collection<Long> selectedIds) {

        MainActivity activity = selectedIds.isEmpty() ? null : BaseApplication.getInstance().mainActivity;
        TorrentSelector selector = (activity != null) ? TorrentSelector.getInstance() : null;
        if (selector == null) {
            return;
        }

        int totalTorrents = 0;
        int totalFiles = 0;
        Collection<TorrentEntity> torrents = selector.getTorrents();

        // Counts matching torrents and sums their getKind values: ids {5, 9} matching torrents
        // with kinds 2 and 3 give totalTorrents 2 and totalFiles 5.
        for (TorrentEntity torrent : torrents) {
            if (selectedIds.contains(torrent.getId())) {
                totalTorrents++;
                totalFiles += torrent.getKind();
            }
        }

        // One list copy goes to both the dialog and the completion runnable, so both see the same
        // ids.
        ArrayList<Long> selected = new ArrayList<>(selectedIds);
        DeleteHelper.showDeleteDialog(
                activity,
                selected,
                totalTorrents,
                totalFiles,
                new HostItemsRunnable(this, selected));
    }

    /**
     * Drops the deleted ids from the shared entries and then leaves select mode on the current
     * page.
     */
    private void onTorrentsDeleted(ArrayList<Long> items) {
        AppUtils.removeEntries(items);
        currentPageFragment().setSelectMode(false);
    }

    @Override
    public void onLoadTorrent(long torrentId) {
        // Differs from loadTorrents only in its third constructor flag; either way the new task
        // replaces any earlier one in loadTask.
        loadTask = new LoadTorrentTask(this, torrentId, true, false);
        loadTask.execute();
    }

    private void loadTorrents(long torrentId) {
        loadTask = new LoadTorrentTask(this, torrentId, false, false);
        loadTask.execute();
    }

    public void onTaskFinished(LoadTorrentTask task) {
        // Results from any task other than the latest are ignored, so a slow earlier load cannot
        // override a newer request.
        if (!task.equals(loadTask)) {
            return;
        }
        loadTask = null;
        TorrentEntity torrent = task.torrent;
        if (torrent == null) {
            return;
        }

        FileEntry file = task.fileEntity;

        // No file means the whole torrent was requested: the details event is logged, the selector
        // is moved to this torrent if needed, and details open.
        if (file == null) {
            boolean isComplete = torrent.isComplete();
            EventTracker.reportEvent(
                    getMainActivity(),
                    "streaming",
                    isComplete ? "playShowDetails"
                            : "streamShowDetails");
            TorrentSelector provider = TorrentSelector.getInstance();
            if (provider != null) {
                long torrentId = torrent.getId();
                if (torrentId != provider.getTorrentId()) {
                    provider.selectTorrentById(torrentId);
                }

                // Selection happens first, because the intent opened by openDetails carries no
                // torrent id.
                openDetails(torrentId);
            }
        } else {
            startPlayback(torrent, file, task.recursive);
        }
    }

    private void startPlayback(TorrentEntity torrent, FileEntry file, boolean recursive) {
        boolean isComplete = torrent.isComplete();
        FileType type = file.getFileType();
        MainActivity activity = getMainActivity();
        FileType video = FileType.VIDEO;
        // Event name by case: video and complete gives playTorrent, video and incomplete
        // streamTorrent, otherwise playAudioTorrent or streamAudioTorrent.
        EventTracker.reportEvent(activity, "streaming",
                type == video
                        ? (isComplete ? "playTorrent" : "streamTorrent")
                        : (isComplete ? "playAudioTorrent" : "streamAudioTorrent"));
        // Non-video files are only reported; nothing is opened for them here.
        if (type != video) {
            return;
        }
        // The task's recursive flag decides between reopening a saved item and opening the file
        // entry with the activity.
        if (recursive) {
            MediaLibrary.getInstance().getPlayerControls().openSavedItem(torrent, file);
        } else {
            MediaLibrary.getInstance().getPlayerControls().openFileEntry(getMainActivity(), torrent, file);
        }
    }

    private void openDetails(long torrentId) {

        // Id 0 stands for no torrent, so no screen is opened.
        if (torrentId == 0) {
            return;
        }

        Context context = getMainActivity();
        Intent intent = new Intent(getMainActivity(), TorrentDetailActivity.class);

        startActivityLogged(context, intent);
    }

    // Logs the call before starting the activity; a null intent is ignored
    public static void startActivityLogged(Context context, Intent intent) {
        // Writes a debug log line before the null check, so it is logged even when nothing is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Sets or clears flag 4 and then always clears flag 8; for example flags 8 with visible true
     * become 12 and then 4.
     */
    private void setBottomBarState(boolean visible) {
        if (visible) {
            addBarFlags(4);
        } else {
            clearBarFlags(4);
        }

        clearBarFlags(8);
    }

    /**
     * Only a real change animates, and the visible argument is whether the previous value was
     * exactly 2; e.g. going from 8 to 0 passes false.
     */
    private void clearBarFlags(int mask) {
        int prev = bottomBarFlags;
        bottomBarFlags &= ~mask;
        if (prev != bottomBarFlags) {
            animateBottomBar(prev == 2);
        }
    }

    /**
     * Only a real change animates, passing whether the new value is exactly 2; initPromo's 0 to 8
     * passes false and the bar ends up hidden.
     */
    private void addBarFlags(int mask) {
        int prev = bottomBarFlags;
        bottomBarFlags |= mask;
        if (prev != bottomBarFlags) {
            animateBottomBar(bottomBarFlags == 2);
        }
    }

    private void updateBottomBar(boolean visible) {
        setBottomBarState(visible);
    }

    /**
     * Always hides the promo first, then writes the setting: true only when enabled, an upgrade is
     * available and the one-shot preference is set, which is then cleared; false when disabled;
     * otherwise unchanged.
     */
    public void setPromoEnabled(boolean enabled) {
        hidePromo();
        Pref<Boolean> enableUpgrade = Settings2.powerManagerProEnableAfterUpgrade;
        if (enabled && ProStatus.upgradeAvailable && enableUpgrade.read(getMainActivity())) {
            Settings2.powerManagerBatteryLevel.enabled.write(getMainActivity(), Boolean.TRUE);
            enableUpgrade.clear(getMainActivity());
        } else if (!enabled) {
            Settings2.powerManagerBatteryLevel.enabled.write(getMainActivity(), Boolean.FALSE);
        }

        // Runs in every branch so the core service rereads the settings just written.
        CoreServiceHandle.instance.refreshSettings();
    }

    private void hidePromo() {
        animateBottomBar(false);
    }

    /**
     * Shows the bar without sliding when the promo may be shown and the flags are 0 or 1, fading
     * in only if visible is true.
     */
    private void animateBottomBar(boolean visible) {
        boolean canShow = ProStatus.isUnpaidFree();
        if (promoView == null) {
            return;
        }
        promoView.clearAnimation();
        if (canShow && (bottomBarFlags == defaultState || bottomBarFlags == 1)) {
            if (visible) {
                Animation animation = AnimationUtils.loadAnimation(getMainActivity(),
                                                                   AboutLayoutIds.bottomBarFadeIn);
                promoView.startAnimation(animation);
            }
            promoView.setVisibility(View.VISIBLE);
        } else if (canShow && visible) {
            Animation animation = AnimationUtils.loadAnimation(getMainActivity(), AboutLayoutIds.bottomBarSlideIn);
            promoView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    promoView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            promoView.setVisibility(View.GONE);
        }
    }

    private void initPromo() {
        promos.add(new PromoItem(getString(AppResourceIds.explorePremiumTab),
                                 getString(AppResourceIds.viewMoreDetails),
                                 "sb_uta_f"));
        promos.add(new PromoItem(getString(AppResourceIds.playViaWebpage),
                                 "",
                                 "ta_f_ut"));
        promos.add(new PromoItem(getString(AppResourceIds.askFriendsToPlay),
                                 "",
                                 "default"));
        if (promoView != null) {
            promoView.setOnClickListener(new HostClickListener(this));
            // Flag 8 marks the bar as not yet set by setBottomBarState and makes
            // applyRestoredState accept saved flags.
            addBarFlags(8);
        }
    }

    private void onProPromoClicked(View view) {
        MainActivity parent = BaseApplication.getInstance().mainActivity;
        // Builds the key from the first promo only, giving "pro_promo_sb_uta_f" with the items
        // added in initPromo.
        parent.canOpen("pro_promo_" + promos.get(0).key);

        EventTracker.reportEvent(BaseApplication.getInstance().mainActivity,
                                 "upgrade_pro_promo",
                                 "started");
    }

    // Static bridges for the Host* listener and runnable classes.
    static void callUpdateActionBar(TorrentTabsFragment host) { host.applyTheme(); }
    static void callUpdateBottomBar(TorrentTabsFragment host, boolean flag) { host.updateBottomBar(flag); }
    static void callStopIfCurrent(TorrentTabsFragment host, long torrentId) { host.onClearRequested(torrentId); }
    static void callLoadTorrents(TorrentTabsFragment host, long torrentId) { host.loadTorrents(torrentId); }
    static void callStyleTab(TorrentTabsFragment host, TabLayout.Tab tab, int position) { host.styleTab(tab, position); }
    static void callOnTorrentsDeleted(TorrentTabsFragment host, ArrayList<Long> items) { host.onTorrentsDeleted(items); }
    static void callProPromoClick(TorrentTabsFragment host, View view) { host.onProPromoClicked(view); }
}
