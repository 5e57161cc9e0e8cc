/*
 * Shows video entries from the torrent database in a child SelectionBarFragment and drives its
 * selection toolbar. A MEDIALIB load sets bucketId from the video buckets and, if it changed,
 * re-registers the MEDIA listener. A MEDIA load goes through loadItemsAsync, which filters entries
 * on a single-thread executor and posts the result to the UI thread; there items is replaced and
 * the bar shows either items or the search matches. The search text also lives in a static field
 * so it outlives the view, and selection state is exchanged with the bar through
 * updateSelectionUi. Listener tokens and the loader are released in onDestroy.
 */
package app.media4;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.app.BTFileProvider;
import com.brinodex.app.R;

import app.ads.request.InfoHash;
import app.ads.request.MediaType2;

import app.analytics.EventTracker;

import app.base.AppResourceIds;
import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;

import app.callbacks.ListCallback;

import app.main.BasePage;
import app.main.MainTabs;

import app.media.MediaLibrary;

import app.media2.ChangeListener;
import app.media2.ContentType;
import app.media2.FileEntry;
import app.media2.MediaBucket;
import app.media2.MediaEntity;
import app.media2.MediaSection;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;

import ui.AppUtils;
import app.ui.list.SelectionAdapter;

import app.util2.Settings2;
import app.util2.ThemeColors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaListFragment extends BasePage
        implements ListCallback, ChangeListener {
    /**
     * Entries are kept only when getTotal() equals this id; it is reset to 0 on each MEDIALIB load
     * until a non-excluded video bucket sets it.
     */
    private long bucketId = 0;
    /**
     * Reset to 0 on each MEDIALIB load and passed to the bar's updateItems unchanged.
     */
    private long lastBucketId = 0;
    private final ArrayList<MediaEntity> items = new ArrayList<>();
    /**
     * One thread, so loads run in order and never overlap; after shutdown in onDestroy,
     * loadItemsAsync drops new requests.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private boolean includeHidden;
    /**
     * Registration tokens; 0 means not registered, which the register and unregister methods rely
     * on to act at most once.
     */
    private int medialibToken;
    private int mediaToken;

    /**
     * Static copy of the search text, read back by restoreSearch when the view is created again.
     */
    private static String savedQuery;
    private String searchQuery;

    private boolean menuEnabled;
    private boolean selectionActive;
    private boolean selectAllChecked;
    private String title;
    private boolean hasItemCount;
    /**
     * Last empty-state values from updateSelectionUi, cached so configureToolbar can show them
     * again on resume.
     */
    private int messageRes;
    private String countMessage;
    private SelectionBarFragment selectionBar;
    private FrameLayout container;

    @MainThread
    private void registerMedialibListener() {
        // The zero check stops a second MEDIALIB registration; unregisterListeners sets the token
        // back to 0.
        if (medialibToken == 0) {
            medialibToken = TorrentDatabase.applyBatch(ContentType.MEDIALIB, this, 311);
        }
    }

    @MainThread
    private void registerMediaListener() {
        // reloadMedialib depends on unregisterMedia zeroing this token first, or the new
        // registration would be skipped.
        if (mediaToken == 0) {
            mediaToken = TorrentDatabase.applyBatch(ContentType.MEDIA, this, 311);
        }
    }

    private void clearSearch() {
        if (searchQuery != null) {
            setSearchQuery(null);
        }
    }

    /**
     * Runs on the UI thread and shows search matches only when searching and items is non-empty;
     * otherwise it shows items. For example, with query "cat", 5 items and 2 matches, the bar gets
     * 2 rows; with items empty it gets the empty list even while searching. Does nothing while
     * selectionBar is null.
     */
    private void applyFilteredItems(boolean searching, ArrayList<MediaEntity> filteredItems) {
        if (selectionBar != null) {
            List<MediaEntity> toDisplay = items.isEmpty() || !searching ? items : filteredItems;
            selectionBar.updateItems(toDisplay, bucketId, lastBucketId, includeHidden);
        }
    }

    /**
     * Runs on the loader thread. With rebuildList false only the search matches are computed and
     * items is left as it is. If getInstance returns null, empty lists are posted, so a rebuild
     * clears items.
     */
    private void loadItems(List<MediaEntity> newItems, boolean rebuildList) {
        ArrayList<MediaEntity> rebuiltItems = new ArrayList<>();
        String query = this.searchQuery;
        boolean searching = !TextUtils.isEmpty(query);
        ArrayList<MediaEntity> filteredItems = new ArrayList<>();
        TorrentDatabase db = TorrentDatabase.getInstance();
        if (db != null) {
            // Paths of files that belong to torrents still in the list, with and without extension
            List<String> paths = new ArrayList<>();
            // Collects paths of files for which hasSize() is false in non-removed torrents, plus
            // each path cut at its first dot: "d/a.b.mkv" adds "d/a.b.mkv" and "d/a". Any dot
            // counts, including one in a directory name.
            for (TorrentEntity torrent : db.torrentTable.findAll()) {
                if (!torrent.isRemoved()) {
                    long torrentId = torrent.getId();
                    Collection<Long> fileIds = db.fileTable.getFileIds(torrentId);
                    for (long fileId : fileIds) {
                        FileEntry fileView = db.fileTable.findById(fileId);
                        if (fileView != null && !fileView.hasSize()) {
                            String path = fileView.getPath();
                            paths.add(path);
                            if (path.contains(".")) {
                                path = path.split("\\.")[0];
                            }
                            paths.add(path);
                        }
                    }
                }
            }

            List<String> removePaths = new ArrayList<>();
            for (int i = 0; i < newItems.size(); i++) {
                MediaEntity mediaEntity = newItems.get(i);
                // An entry qualifies only if its title contains "video", its created value is
                // non-zero and its media name is not among the collected paths.
                if (mediaEntity.getTitle().contains("video") &&
                        mediaEntity.getCreated() != 0 &&
                        !paths.contains(mediaEntity.getMediaName())) {
                    // Skip an item whose base name matches the next one
                    if (i < newItems.size() - 1) {
                        MediaEntity mediaEntity2 = newItems.get(i + 1);
                        String name1 = mediaEntity.getMediaName();
                        if (mediaEntity.getMediaName().contains(".")) {
                            name1 = AppUtils.stripMediaExtension(mediaEntity.getMediaName());
                        }
                        String name2 = mediaEntity2.getMediaName();
                        if (mediaEntity2.getMediaName().contains(".")) {
                            name2 = AppUtils.stripMediaExtension(mediaEntity2.getMediaName());
                        }
                        // removePaths means a base name can cause a skip only once. With "x.mp4",
                        // "x.mkv", "x.avi", the first is skipped and "x" is recorded; the second
                        // still matches its neighbour, but "x" is already recorded, so it goes on
                        // to the checks below. The last entry has no neighbour and is never
                        // skipped here.
                        if (name1.equals(name2) && !removePaths.contains(name2)) {
                            removePaths.add(name2);
                            continue;
                        }
                    }
                    long total = mediaEntity.getTotal();
                    // Kept only if not complete, in the current bucket, and with a non-empty
                    // getHash().
                    boolean add = !mediaEntity.isComplete() &&
                            total == this.bucketId &&
                            !mediaEntity.getHash().isEmpty();
                    if (add) {
                        if (rebuildList) {
                            rebuiltItems.add(mediaEntity);
                        }
                        // Case-sensitive substring match on the media name; when not searching,
                        // filteredItems stays empty.
                        if (searching && mediaEntity.getMediaName().contains(query)) {
                            filteredItems.add(mediaEntity);
                        }
                    }
                }
            }
            // Runs once per load and only when getInstance returned an instance.
            db.decRefCount();
        }
        // Items are replaced on the UI thread, so items is only changed from the main thread; if
        // the activity is gone, the result is dropped.
        if (getMainActivity() != null) {
            getMainActivity().runOnUiThread(() -> {
                if (rebuildList) {
                    items.clear();
                    items.addAll(rebuiltItems);
                }
                applyFilteredItems(searching, filteredItems);
            });
        }
    }

    @MainThread
    private void onMediaItemsLoaded(@NonNull List<MediaEntity> newItems) {
        // Items stays empty until the rebuild posted by the loader arrives.
        this.items.clear();
        this.loadItemsAsync(newItems, true);
    }

    /**
     * Returns true only for a non-excluded VIDEO bucket whose id differs from bucketId. Because
     * onItemsLoaded first resets bucketId to 0, the last such bucket in the list sets the final
     * value.
     */
    private boolean updateBucket(@NonNull MediaBucket bucket) {
        boolean video = MediaType2.VIDEO.equals(bucket.getKind());
        if (video) {
            long newIndex = bucket.getId();
            if (!bucket.isExcluded() && bucketId != newIndex) {
                bucketId = newIndex;
                return true;
            }
        }
        return false;
    }

    private void reloadMedialib() {
        // Unregistering first zeroes mediaToken, so registerMediaListener registers again.
        unregisterMedia();
        registerMediaListener();
    }

    private void restoreSearch() {
        searchQuery = savedQuery;
    }

    /**
     * Expects an attached activity; the cached empty state is shown again only while selection is
     * active.
     */
    private void configureToolbar() {
        getMainActivity().setToolbarTitle(AppResourceIds.videoTabTitle);
        getMainActivity().setBackButtonVisible(selectionActive);
        getMainActivity().setMoreVisible(true);
        getMainActivity().setToolbarIcon(ThemeColors.isDarkTheme(getMainActivity()) ? ResourceIds.toolbarIconDark : ResourceIds.toolbarIconLight);
        getMainActivity().setSearchHint(AppResourceIds.searchHint);
        getMainActivity().setSearchMode(title, menuEnabled);
        getMainActivity().setSearchExpanded(false);
        getMainActivity().setPlaceholderVisible(selectionActive);
        if (selectionActive) {
            getMainActivity().setEmptyState(hasItemCount, countMessage, messageRes);
        }
    }

    @MainThread
    private void unregisterListeners() {
        if (medialibToken != 0) {
            TorrentDatabase.reportChange(ContentType.MEDIALIB, medialibToken);
            medialibToken = 0;
        }
        unregisterMedia();
    }

    @MainThread
    private void unregisterMedia() {
        if (mediaToken != 0) {
            TorrentDatabase.reportChange(ContentType.MEDIA, mediaToken);
            mediaToken = 0;
        }
    }

    /**
     * Updates both the instance and the static copy, then filters the current items again without
     * rebuilding them, so only what is shown changes.
     */
    private void setSearchQuery(@Nullable String s) {
        this.searchQuery = s;
        savedQuery = s;
        loadItemsAsync(items, false);
    }

    @Override
    public void onLibraryRefresh() {
        this.selectionBar.refreshLibrary();
    }

    /**
     * A row's file is no longer on disk: says so and reloads the list.
     */
    @Override
    public void onFileMissing() {
        getMainActivity().showToastRes(R.string.video_file_missing);
        this.selectionBar.refreshLibrary();
    }

    @Override
    public void runOnActivity(@NonNull Runnable modalCallback) {
        this.getMainActivity().runWhenReady(modalCallback, true);
    }

    @Override
    public void onPlayMedia(@NonNull String playerKey, @NonNull String uriString, boolean autoplay, InfoHash torrentId, int mediaType, long pos, @Nullable String mediaId, boolean useExternal) {
        // In selection mode a tap toggles the row, with pos as its id; otherwise an empty uri is
        // ignored.
        if (this.selectionBar.isSelecting()) {
            this.selectionBar.toggleItem(pos);
        } else if (!uriString.isEmpty()) {
            Uri mediaUri = Uri.parse(uriString);
            // Remember the item as seen
            String videoSeeList = Settings2.videoSeeList.read(getMainActivity());
            // pos is added to a comma-separated setting if it is not there already: "3,7" with pos
            // 5 becomes "3,7,5"; pos 7 leaves it unchanged.
            if (!TextUtils.isEmpty(videoSeeList)) {
                boolean contains = false;
                for (String dText : videoSeeList.split(",")) {
                    if (dText.equals(String.valueOf(pos))) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    String allSeeText = videoSeeList + "," + pos;
                    Settings2.videoSeeList.write(this.getMainActivity(), allSeeText);
                }
            } else {
                Settings2.videoSeeList.write(getMainActivity(), String.valueOf(pos));
            }
            // The internal player is used only when useExternal is false and mediaId starts with
            // "video/"; otherwise an external viewer gets a BTFileProvider content URI. Each event
            // is reported only when the open call returns true.
            if (!useExternal && !TextUtils.isEmpty(mediaId) && mediaId.startsWith("video/")) {
                if (MediaLibrary.getInstance().getPlayerControls()
                        .openVideoPlayer(this.getMainActivity(), playerKey, torrentId, mediaType, pos, mediaUri, autoplay)) {
                    EventTracker.reportEvent(this.getMainActivity(), "play", "video_internal_player");
                }
            } else if (MediaLibrary.getInstance().getPlayerControls()
                    .startExternalViewer(BTFileProvider.getContentUri(uriString), mediaId)) {
                EventTracker.reportEvent(this.getMainActivity(), "play", "video_external_player");
            }
        }
    }

    @Override
    public void onSectionAdded(MediaSection section) {
        ChangeListener.super.onSectionAdded(section);
    }

    @Override
    public void onItemAdded(ContentType type, long index) {
        ChangeListener.super.onItemAdded(type, index);
    }

    @Override
    public void onSectionUpdated(MediaSection section) {
        ChangeListener.super.onSectionUpdated(section);
    }

    @Override
    public void onQueryChanged(String i) {
        this.title = i;
    }

    @Override
    public void onCancelled() {
        // Leaves selection mode: clears the selected rows, resets the toolbar and hides the delete
        // bar.
        this.selectionActive = false;
        this.selectionBar.clearSelection();
        updateSelectionUi(true, 0, false);
        this.selectionBar.setActionsVisible(false);
    }

    @Override
    public void onConfirmed() {
        this.title = "";
        this.clearSearch();
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public void onTagChanged(String s) {
        setSearchQuery(s);
    }

    @Override
    public void onPageLoaded() {
        // Works as a select-all toggle: if everything was selected last time, it clears; otherwise
        // it selects every row.
        if (this.selectAllChecked) {
            this.selectionBar.clearSelection();
        } else {
            this.selectionBar.selectAll();
        }
    }

    @Override
    public void onActivated() {
        // menuEnabled is the opposite of the activated state and is passed to setSearchMode in
        // configureToolbar.
        this.menuEnabled = false;
        this.getMainActivity().setSearchExpanded(false);
    }

    @Override
    public void onDeactivated() {
        this.menuEnabled = true;
    }

    @Override
    public void onRefresh() {
        // Enters selection mode. A count of 0 shows an empty count when rows exist; -1 is used
        // when the list is empty, which sets hasItemCount to false.
        this.selectionActive = true;
        this.selectionBar.setActionsVisible(true);
        SelectionAdapter adapter = this.selectionBar.adapter;
        if (adapter != null) {
            boolean visible = adapter.getItemCount() > 0;
            updateSelectionUi(false, visible ? 0 : -1, false);
        }
    }

    /**
     * With inactive true it restores the input group and hides the placeholder. Otherwise it
     * builds the count text: 1 gives "1" plus the singular suffix, 3 gives "3" plus the plural
     * suffix, and 0 or -1 give "". allChecked picks the deselect-all or select-all label and is
     * stored either way for onPageLoaded.
     */
    public void updateSelectionUi(boolean inactive, int count, boolean allChecked) {
        this.selectionActive = !inactive;
        getMainActivity().setBackButtonVisible(!inactive);
        String message = "";
        if (inactive) {
            getMainActivity().setNavButtonsVisible(false);
            getMainActivity().setInputGroupVisible(true);
            getMainActivity().setPlaceholderVisible(false);
        } else {
            getMainActivity().setInputGroupVisible(false);
            getMainActivity().setPlaceholderVisible(true);
            if (count == 1) {
                message = count + getString(AppResourceIds.itemSelectedSuffix);
            } else if (count > 1) {
                message = count + getString(AppResourceIds.itemsSelectedSuffix);
            }
            hasItemCount = count != -1;
            messageRes = allChecked ? AppResourceIds.deselectAll : AppResourceIds.selectAll;
            countMessage = message;
            getMainActivity().setEmptyState(hasItemCount, message, messageRes);
        }
        this.selectAllChecked = allChecked;
    }

    @Override
    public void onTypeCleared(ContentType type) {
        ChangeListener.super.onTypeCleared(type);
    }

    @Override
    public void onItemUpdated(ContentType type, long index) {
        ChangeListener.super.onItemUpdated(type, index);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<MediaEntity> getItems() {
        return items;
    }

    public void reloadItems() {
        this.loadItemsAsync(this.items, false);
    }

    /**
     * Called back by SelectionBarFragment.updateItems when its adapter is still missing.
     */
    public void attachBar() {
        this.selectionBar.attachAdapter(this);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A new bar is created for each view. The transaction is committed asynchronously, so the
        // bar's view may not exist yet and attachAdapter may do nothing; updateItems attaches it
        // later through attachBar.
        View content = inflater.inflate(LayoutIds.videoListFragment, container, false);
        this.container = content.findViewById(ResourceIds2.listContainer);
        selectionBar = new SelectionBarFragment();
        this.getChildFragmentManager()
                .beginTransaction()
                .replace(ResourceIds2.listContainer, this.selectionBar)
                .commitAllowingStateLoss();
        restoreSearch();
        selectionBar.attachAdapter(this);
        registerMedialibListener();
        // Registered as tab 1, the index onResume checks before setting up the toolbar.
        MainTabs.fragments.put(1, this);
        return content;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterListeners();
        loader.shutdown();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only when tab 1 is selected, toolbar setup is deferred through the container's message
        // queue.
        if (getMainActivity().getSelectedTabIndex() == 1 && this.container != null) {
            this.container.post(new Runnable() {
                @Override
                public void run() {
                    configureToolbar();
                }
            });
        }
    }

    @Override
    public void onItemRemoved(ContentType type, long index) {
        ChangeListener.super.onItemRemoved(type, index);
    }

    @Override
    public void onItemsLoaded(@NonNull ContentType type, @NonNull List<? extends MediaSection> items) {
        // For MEDIALIB, the bucket state is reset and then rebuilt from the buckets; the MEDIA
        // listener is re-registered only if some bucket changed bucketId. The raw casts assume the
        // list holds the element type that matches the content type.
        if (ContentType.MEDIALIB.equals(type)) {
            lastBucketId = 0;
            bucketId = 0;
            boolean changed = false;
            includeHidden = false;
            for (MediaBucket media : (List<MediaBucket>) (List) items) {
                changed |= updateBucket(media);
            }
            if (changed) {
                reloadMedialib();
            }
        } else if (ContentType.MEDIA.equals(type)) {
            this.onMediaItemsLoaded((List<MediaEntity>) (List) items);
        }
    }

    /**
     * Loads run one after another on the fragment's loader thread, in the order they were asked
     * for.
     */
    @MainThread
    public void loadItemsAsync(@NonNull List<MediaEntity> newItems, boolean rebuildList) {
        // The snapshot keeps the running load apart from later changes to the caller's list, such
        // as reloadItems passing items itself.
        if (!loader.isShutdown()) {
            List<MediaEntity> snapshot = new ArrayList<>(newItems);
            loader.execute(() -> loadItems(snapshot, rebuildList));
        }
    }

    @Override
    public void onItemsChanged(ContentType type, Collection items) {
        ChangeListener.super.onItemsChanged(type, items);
    }

    @MainThread
    public void showItems(@NonNull List<MediaEntity> newItems, boolean rebuild) {
        boolean searching = !TextUtils.isEmpty(searchQuery);
        ArrayList<MediaEntity> filteredItems = new ArrayList<>();
        // Cleared whatever rebuild is; only rebuild true fills it again.
        items.clear();
        for (int i = 0; i < newItems.size(); i++) {
            MediaEntity mediaEntity = newItems.get(i);
            if (i < newItems.size() - 1) {
                MediaEntity nextEntity = newItems.get(i + 1);
                if (mediaEntity.getMediaName().equals(nextEntity.getMediaName())) {
                    continue;
                }
            }
            if (mediaEntity.getTitle().contains("video") &&
                    mediaEntity.getCreated() != 0) {
                long total = mediaEntity.getTotal();
                boolean add = !mediaEntity.isComplete() &&
                        total == this.bucketId && !mediaEntity.getHash().isEmpty();
                if (add) {
                    if (rebuild) {
                        items.add(mediaEntity);
                    }
                    if (searching && mediaEntity.getMediaName().contains(searchQuery)) {
                        filteredItems.add(mediaEntity);
                    }
                }
            }
        }
        // Same choice as applyFilteredItems: matches only when searching and items is non-empty.
        boolean filtered = this.items.isEmpty() ? false : searching;
        List<MediaEntity> toDisplay = !filtered ? items : filteredItems;
        this.selectionBar.updateItems(toDisplay, bucketId, lastBucketId, includeHidden);
    }
}
