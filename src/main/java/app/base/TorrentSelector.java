/*
 * Holds the torrents loaded from TorrentDatabase, the selected torrent, and the selected file tree
 * with its child file ids, and broadcasts every change to registered listeners. Database callbacks
 * keep the torrent map current and move the selection when the chosen torrent disappears.
 * Selecting a torrent or tree clears the file selection and starts a LoadFilesTask. The task's
 * result is applied only while it still matches the current torrent and pending tree id.
 * switchInstance picks the single active instance, which keeps a torrent subscription while active
 * and receives task results.
 */
package app.base;

import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.request.Logger2;
import app.ads.request.Taggable;
import app.media2.AsyncTask;
import app.media2.ChangeListener;
import app.media2.ContentType;
import app.media2.FileDao;
import app.media2.FileEntry;
import app.media2.MediaSection;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;
import app.service.NotificationHelper;

import com.brinodex.app.main.MainActivity;
import com.brinodex.app.service.CoreService;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Keeps the state of current torrent and the file selection. Notifies all the listeners about any
 * changes
 * @noinspection ALL
 */
public abstract class TorrentSelector implements ChangeListener, Taggable {
    private static final String TAG = Logger2.classTag(TorrentSelector.class);
    /**
     * Bundle keys used by saveState and restoreState; each value is written only when positive.
     */
    private static final String TORRENT_ID_KEY = TAG + ".torrentId";
    private static final String TREE_ID_KEY = TAG + ".treeId";

    /**
     * The active selector, changed only through switchInstance. LoadFilesTask delivers its results
     * to whichever instance this is when the task finishes.
     */
    private static TorrentSelector instance;

    /**
     * Handle from TorrentDatabase.applyUpdate for selectedFileId; 0 means no file subscription is
     * held.
     */
    private int fileRequest;

    private long torrentId = 0;
    /**
     * Position of the selected torrent in the map's key order, or -1. handleTorrentRemoved uses it
     * to choose a neighbour.
     */
    private int fileIndex = -1;
    private final HashSet<Listener> listeners = new HashSet<>();
    /**
     * Kept in insertion order, so getTorrentIds and listeners see ids in the order the records
     * were loaded.
     */
    @NonNull
    private final LinkedHashMap<Long, TorrentEntity> torrents = new LinkedHashMap<>();
    /**
     * selectedFileId is the tree whose ids are applied. pendingFileId is the tree a running
     * LoadFilesTask must match; it is 0 for the torrent root.
     */
    private long selectedFileId = 0;
    private long pendingFileId = 0;

    private int torrentRequest;

    private TorrentEntity currentTorrent;
    private FileEntry currentTree;

    /**
     * Child ids of the current tree, or root ids when no tree is chosen; never null, and empty
     * while a load is pending.
     */
    @NonNull
    private long[] selectedFileIds = new long[0];

    /**
     * Drops stale loads. For example, if tree 5 and then tree 7 are selected before the first task
     * ends, pendingFileId is 7 and the task for 5 is ignored. A root load has treeId 0, which
     * matches the pending 0.
     */
    private void applyLoadResult(LoadFilesTask task) {
        if ((task.torrentId != torrentId) || (task.treeId != pendingFileId)) {
            return;
        }
        selectedFileId = pendingFileId;
        pendingFileId = 0;
        selectedFileIds = task.fileIds;
        currentTree = task.tree;
        notifySelectionChanged();
        acquireFileRequest(selectedFileId);

    }

    /**
     * Subscribes to the selected file only once, and never for the root (id 0).
     */
    private void acquireFileRequest(long fileId) {
        if ((fileId > 0) && (fileRequest == 0)) {
            fileRequest = TorrentDatabase.applyUpdate(ContentType.FILE, fileId, this, 312);
        }
    }

    private void acquireTorrentRequest() {
        if (torrentRequest == 0) {
            torrentRequest = TorrentDatabase.applyBatch(ContentType.TORRENT, this, 317);
        }
    }

    /**
     * Selecting the id already chosen does nothing, so the current tree stays. Otherwise listeners
     * hear about the torrent before the selection resets to its root.
     */
    private void setSelectedTorrent(long torrentId, int fileIndex) {
        if (torrentId != this.torrentId) {
            currentTorrent = torrents.get(torrentId);
            this.torrentId = torrentId;
            this.fileIndex = fileIndex;
            notifyTorrentChanged();
            reloadSelection(0L);
        }
    }

    /**
     * releaseFileRequest must run before selectedFileId is zeroed, because it reports the change
     * against that id. With no torrent, listeners get the empty selection at once instead of
     * through a task.
     */
    private void reloadSelection(long fileId) {
        releaseFileRequest();
        pendingFileId = fileId;
        selectedFileId = 0;
        currentTree = null;
        selectedFileIds = new long[0];
        if (torrentId > 0) {
            new LoadFilesTask(torrentId, fileId).execute();
        } else {
            notifySelectionChanged();
        }
    }

    private void releaseFileRequest() {
        if (fileRequest > 0) {
            TorrentDatabase.reportChangeById(ContentType.FILE, selectedFileId, fileRequest);
            fileRequest = 0;
        }
    }

    private void releaseTorrentRequest() {
        if (torrentRequest > 0) {
            TorrentDatabase.reportChange(ContentType.TORRENT, torrentRequest);
            torrentRequest = 0;
        }
    }

    /**
     *
     * @param expect expected instance
     * @param instance new instance, can be null
     */
    @MainThread
    protected static void switchInstance(TorrentSelector expect, TorrentSelector instance) {
        if ((TorrentSelector.instance == null) || TorrentSelector.instance.equals(expect)) {
            if (TorrentSelector.instance == null) {
                if (instance != null) {
                    TorrentSelector.instance = instance;
                    instance.updateKeepAlive(true);
                }
            } else if (!TorrentSelector.instance.equals(instance)) {
                TorrentSelector.instance.updateKeepAlive(false);
                TorrentSelector.instance = instance;
                if (instance != null) {
                    instance.updateKeepAlive(true);
                }
            }
        }
    }

    @MainThread
    public static TorrentSelector getInstance() {
        return instance;
    }

    /**
     * Listeners iterate over a copy, so a callback can add or remove listeners without disturbing
     * the HashSet iteration.
     */
    @NonNull
    private Listener[] getListenerArray() {
        Listener[] array = new Listener[listeners.size()];
        return listeners.toArray(array);
    }

    @NonNull
    private long[] getTorrentIds() {
        int size = torrents.size();
        long[] ids = new long[size];
        if (size > 0) {
            int index = 0;
            for (long id : torrents.keySet()) {
                ids[index] = id;
                ++index;
            }
        }
        return ids;
    }

    private void notifyTorrentChanged() {
        for (Listener listener : getListenerArray()) {
            listener.onTorrentChanged(currentTorrent);
        }
    }

    /**
     * Called only after currentTorrent was set from a database update, so the non-null
     * onTorrentSelected argument holds.
     */
    private void notifyAndRefresh() {
        for (Listener listener : getListenerArray()) {
            listener.onTorrentSelected(currentTorrent);
        }
        updateNotifications();
    }

    private void notifySelectionChanged() {
        TorrentEntity torrent = currentTorrent;
        FileEntry tree = currentTree;
        long[] fileIds = selectedFileIds;
        for (Listener listener : getListenerArray()) {
            listener.onSelectionChanged(torrent, tree, fileIds);
        }
    }

    private void updateKeepAlive(boolean enabled) {
        if (enabled) {
            acquireTorrentRequest();
        } else {
            releaseTorrentRequest();
        }
    }

    /**
     * Only the selected torrent triggers a change. When isFileListSupported is true, the old index
     * is clamped to the remaining ids; for example, with ids [11, 12, 13], fileIndex 3 picks 13
     * and -1 picks 11. Otherwise the selection is cleared to id 0.
     */
    private void handleTorrentRemoved(long id) {
        if (id == torrentId) {
            int newIndex;
            long newId;
            if (isFileListSupported()) {
                long[] ids = getTorrentIds();
                int size = ids.length;
                if (size > 0) {
                    newIndex = fileIndex;
                    newIndex = (newIndex > 0)
                            ? ((newIndex < size) ? newIndex : (size - 1))
                            : 0;
                    newId = ids[newIndex];
                } else {
                    newIndex = -1;
                    newId = 0;
                }
            } else {
                newIndex = -1;
                newId = 0;
            }
            setSelectedTorrent(newId, newIndex);
        }
    }

    @MainThread
    public void addListener(@NonNull Listener listener) {
        // A new listener is brought up to date with the ids, torrent and selection. Adding the
        // same listener again changes nothing.
        if (listeners.add(listener)) {
            long[] ids = getTorrentIds();
            if (ids.length > 0) {
                listener.onTorrentIdsChanged(ids);
            }
            if (currentTorrent != null) {
                listener.onTorrentChanged(currentTorrent);
                listener.onSelectionChanged(currentTorrent, currentTree, selectedFileIds);
            }
        }
    }

    @MainThread
    protected void restoreState(@NonNull Bundle savedState) {
        final long torrentId = savedState.getLong(TORRENT_ID_KEY, 0L);
        final long treeId = savedState.getLong(TREE_ID_KEY, 0);
        if (torrentId > 0) {
            selectTorrentById(torrentId);
            if (treeId > 0) {
                selectTree(treeId);
            }
        } else {
            selectedFileId = 0;
            this.torrentId = 0;
            fileIndex = -1;
        }
    }

    @MainThread
    protected void saveState(@NonNull Bundle outBundle) {
        if (torrentId > 0) {
            outBundle.putLong(TORRENT_ID_KEY, torrentId);
        }
        if (selectedFileId > 0) {
            outBundle.putLong(TREE_ID_KEY, selectedFileId);
        }
    }

    @Override
    public void onSectionAdded(@NonNull MediaSection section) {
        ChangeListener.super.onSectionAdded(section);
    }

    @Override
    public void onItemRemoved(@NonNull ContentType type, long id) {
        // Listeners get new ids only if the torrent was actually in the map. The removal check
        // runs either way and acts only on the selected id.
        if (ContentType.TORRENT.equals(type)) {
            if (torrents.remove(id) != null) {
                notifyIdsChanged();
            }
            handleTorrentRemoved(id);
        }
    }

    @MainThread
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    /**
     * An active, unpaused, unremoved torrent counts as downloading. An inactive one counts as
     * seeding only if it is seeding, unpaused and unremoved. An active torrent that is also
     * seeding is counted once, as a download.
     */
    public void updateNotifications() {
        NotificationHelper helper = new NotificationHelper(CoreService.instance,
                MainActivity.class);
        int downloadCount = 0;
        int seedCount = 0;
        for (TorrentEntity torrent : getTorrents()) {
            if (torrent.isActive()) {
                if (!torrent.isPaused() && !torrent.isRemoved()) {
                    ++downloadCount;
                }
            } else if (torrent.isSeeding() && !torrent.isPaused() && !torrent.isRemoved()) {
                ++seedCount;
            }
        }
        helper.showProgressNotice(downloadCount, seedCount);
    }

    /**
     * A new id triggers an id broadcast, and every update sends onTreeUpdated with the torrent id.
     * For the selected torrent, a switch from inactive (or unknown) to active reloads the
     * selection from the root after listeners hear about the torrent.
     */
    @Override
    public void onSectionUpdated(@NonNull MediaSection section) {
        if (ContentType.TORRENT.equals(section.contentType)) {
            TorrentEntity torrent = (TorrentEntity) section;
            long id = section.getId();
            boolean activated = false;
            if (torrents.put(id, torrent) == null) {
                notifyIdsChanged();
            }
            notifyTorrentUpdated(id);
            if (torrentId == id) {
                //noinspection ConstantConditions
                if (torrent.isActive()) {
                    activated = (currentTorrent == null) || !currentTorrent.isActive();
                }
                currentTorrent = torrent;
                notifyAndRefresh();
                if (activated) {
                    reloadSelection(0);
                }
            }
        }
    }

    @MainThread
    public TorrentEntity getCurrentTorrent() {
        return currentTorrent;
    }

    @MainThread
    public long getTorrentId() {
        return torrentId;
    }

    @MainThread
    public FileEntry getCurrentTree() {
        return currentTree;
    }

    @MainThread
    @NonNull
    public Collection<TorrentEntity> getTorrents() {
        return torrents.values();
    }

    @MainThread
    public boolean isFileListSupported() {
        return false;
    }

    @Override
    public void onTypeCleared(ContentType type) {
        ChangeListener.super.onTypeCleared(type);
    }

    @Override
    public void onItemUpdated(ContentType type, long id) {
        ChangeListener.super.onItemUpdated(type, id);
    }

    /**
     * Returns at the first unpaused, unremoved torrent that is active or seeding.
     */
    public boolean hasActiveTorrents() {
        boolean result = false;
        for (TorrentEntity torrent : getTorrents()) {
            if (!torrent.isPaused() && !torrent.isRemoved() && (torrent.isActive() ||
                    torrent.isSeeding())) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void onItemAdded(ContentType type, long id) {
        ChangeListener.super.onItemAdded(type, id);
    }

    /**
     * Replaces the whole map in record order. The old keys are copied before clearing, so ids
     * missing from the new list can be passed to handleTorrentRemoved after the id broadcast. A
     * repeated id keeps its first position but holds the later record.
     */
    @Override
    public void onItemsLoaded(@NonNull ContentType type,
            @NonNull List<? extends MediaSection> records) {
        if (ContentType.TORRENT.equals(type)) {
            final int count = records.size();
            TorrentEntity[] torrents = new TorrentEntity[count];
            long[] torrentIds = new long[count];
            LinkedHashSet<Long> removedIds = new LinkedHashSet<>(this.torrents.keySet());
            int index = 0;
            for (MediaSection section : records) {
                torrentIds[index] = section.getId();
                torrents[index] = (TorrentEntity) section;
                ++index;
            }
            this.torrents.clear();
            for (index = 0; index < count; ++index) {
                this.torrents.put(torrentIds[index], torrents[index]);
            }
            notifyIdsChanged();
            for (long id : removedIds) {
                if (!this.torrents.containsKey(id)) {
                    handleTorrentRemoved(id);
                }
            }
            updateNotifications();
        }
    }

    public void notifyIdsChanged() {
        long[] ids = getTorrentIds();
        for (Listener listener : getListenerArray()) {
            listener.onTorrentIdsChanged(ids);
        }
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    /**
     * Passes the torrent id to each listener's onTreeUpdated.
     */
    public void notifyTorrentUpdated(long id) {
        for (Listener listener : getListenerArray()) {
            listener.onTreeUpdated(id);
        }
    }

    /**
     * Id 0 is always accepted and clears the selection; other ids must already be loaded. The
     * index is found by a linear search only when isFileListSupported is true.
     */
    @MainThread
    public void selectTorrentById(long id) {
        if ((id == 0) || torrents.containsKey(id)) {
            int fileIndex = -1;
            if (isFileListSupported()) {
                long[] array = getTorrentIds();
                int size = array.length;
                int index = 0;
                while (index < size) {
                    if (array[index] == id) {
                        fileIndex = index;
                        break;
                    }
                    ++index;
                }
            }
            setSelectedTorrent(id, fileIndex);
        }
    }

    @Override
    public void onItemsChanged(ContentType context, Collection ids) {
        ChangeListener.super.onItemsChanged(context, ids);
    }

    /**
     * Reloads even when the id equals the current tree, always within the currently selected
     * torrent.
     */
    @MainThread
    public void selectTree(long id) {
        reloadSelection(id);
    }

    /**
     * Static, so it holds no selector reference. It records which torrent and tree it was started
     * for, and applyLoadResult uses those to reject stale results.
     */
    private static class LoadFilesTask extends AsyncTask<Void, Void, Boolean> {

        @Nullable
        FileEntry tree;
        long[] fileIds = new long[0];
        final long torrentId;
        final long treeId;

        LoadFilesTask(long torrentId, long treeId) {
            this.torrentId = torrentId;
            this.treeId = treeId;
        }

        /**
         * Tree id 0 loads the torrent's root ids. Otherwise children are loaded only when the tree
         * exists, belongs to this torrent and isIncludedFlag is false. In every other case fileIds
         * stays empty.
         */
        @Override
        protected Boolean doInBackground(Void... nothing) {
            boolean result;
            TorrentDatabase database = TorrentDatabase.getInstance();
            if (database != null) {
                FileDao fileTable = database.fileTable;
                Collection<Long> fileIds = null;
                if (treeId == 0L) {
                    fileIds = fileTable.getRootFileIds(torrentId);
                } else {
                    tree = fileTable.findById(treeId);
                    if ((tree != null) &&
                            (tree.getTorrentId() == torrentId) &&
                            !tree.isIncludedFlag()
                    ) {
                        fileIds = fileTable.getChildIds(treeId);
                    }
                }
                database.decRefCount();
                int length = (fileIds == null) ? 0 : fileIds.size();
                this.fileIds = new long[length];
                if (length > 0) {
                    int index = 0;
                    for (long fileId : fileIds) {
                        this.fileIds[index] = fileId;
                        ++index;
                    }
                }
                // A load with no ids is still applied, so listeners get the empty selection.
                result = length > 0;
            } else {
                result = false;
            }
            return result;
        }

        /**
         * Without an active instance the result is discarded.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (instance != null) {
                instance.applyLoadResult(this);
            }
        }
    }

    public interface Listener {
        /**
         * Receives every id in map order whenever the set of torrents changes.
         */
        void onTorrentIdsChanged(@NonNull long[] ids);

        void onTorrentSelected(@NonNull TorrentEntity torrent);

        void onTorrentChanged(@Nullable TorrentEntity torrent);

        /**
         * Called by notifyTorrentUpdated with the id of the updated torrent.
         */
        void onTreeUpdated(long treeId);

        void onSelectionChanged(@Nullable TorrentEntity torrent, @Nullable FileEntry tree,
            @NonNull long[] fileIds);
    }
}
