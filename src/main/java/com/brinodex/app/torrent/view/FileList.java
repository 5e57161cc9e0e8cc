/*
 * A layout that shows a torrent's files either as a RecyclerView list driven by FileListAdapter
 * or, when the selection resolves to a single file, as a header with progress, a play/pause button
 * and a switch. It listens to TorrentSelector while attached to the window, and to the player
 * state between registerListener and unregisterListener. Selection changes rebuild the adapter,
 * and player updates are forwarded to it. Grid-mode clicks toggle selections that
 * MultiFileSelectTask persists, while FileSelectTask loads report back through onFileListUpdated,
 * which is matched against the pending ids. The activity is reached through the fragment given to
 * attachFragment, so most actions do nothing before that call.
 */
package com.brinodex.app.torrent.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.brinodex.app.playerservice.PlaybackState;
import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.app.torrent.activity.TorrentDetailActivity;
import com.brinodex.app.view.CustomSwitch;

import app.ads.request.FileType;
import app.ads.request.Logger2;
import app.ads.request.Taggable;

import app.adapter.FileListAdapter;

import app.analytics.EventTracker;

import app.base.AppResourceIds;
import app.base.BaseApplication;
import app.base.ColorIds;
import app.base.LayoutIds;
import app.base.ListenerHelper;
import app.base.ProStatus;
import app.base.ResourceIds;
import app.base.TorrentSelector;
import app.base.ViewIds;

import app.fragments.TorrentFilesFragment;

import app.media.MediaLibrary;

import app.media2.FileEntry;
import app.media2.MediaEntity;
import app.media2.TorrentDatabase;
import app.media2.TorrentEntity;

import app.player.PlayerListener;

import app.torrent.listeners.FileListClickListener;
import app.torrent.listeners.FileListSelectionSource;
import app.torrent.listeners.FileListSwitchListener;

import app.torrent.task.CollectFileIdsTask;
import app.torrent.task.FileSelectTask;
import app.torrent.task.FileSetCollectTask;
import app.torrent.task.MultiFileSelectTask;

import app.ui.BannerConfig;

import app.util2.ThemeColors;

import callbacks.SelectionListener;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import ui.SelectionStore;

public class FileList extends RelativeLayout implements Taggable, TorrentSelector.Listener, PlayerListener,
        BannerConfig {
    /**
     * Bundle keys read in attachFragment to restore the list's scroll position and pixel offset.
     */
    private static final String FILES_INDEX_KEY = FileList.class.getSimpleName() + ".filesIndex";
    private static final String FILES_OFFSET_KEY = FileList.class.getSimpleName() + ".fFilesOffset";

    private RecyclerView recyclerView;
    private TextView placeholderText;
    private View singleFileView;
    private ImageView thumbnail, defaultIcon, playButton;
    private TextView headerName, headerSizeText, headerStatusText, percentText, statusLabel;
    private ProgressBar progressBar;
    private CustomSwitch playingSwitch;

    private FileListAdapter adapter;
    private FileEntry selectedFile;
    /**
     * The file set last accepted by onFileListUpdated; onFileInfoUpdated ignores results for any
     * other pair, and saveFileSelection sends this pair to MultiFileSelectTask. Both are 0 until
     * the first accepted reply.
     */
    private long torrentId = 0, fileSetId = 0;
    /**
     * Counts from the latest accepted update; hasOpenFiles and hasSelectedFiles compare them with
     * zero.
     */
    private int openFileCount, pendingFileCount;
    /**
     * The ids from the latest accepted update; hasPendingSelection requires this set to be
     * non-null and non-empty.
     */
    private LinkedHashSet<Long> selectedIds;
    /**
     * Decides whether updatePlayback resumes or pauses; setPlaying keeps the switch and the button
     * icon in step with it.
     */
    private boolean playing;
    // non-zero while a file load request is in flight
    private long pendingTorrentId = 0, pendingFileId = 0;
    /**
     * Held weakly so the view does not keep the fragment alive; null before attachFragment and
     * after unregisterListener, and then getTorrentDetailActivity returns null.
     */
    private WeakReference<TorrentFilesFragment> fragmentRef;
    /**
     * A negative position means there is nothing left to restore.
     */
    private int savedScrollPosition, savedScrollOffset;
    /**
     * Receives title resets and title updates when the selection or the folder level changes.
     */
    private SelectionListener titleListener;

    public FileList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Applies the saved scroll once, then sets the pair to -1 and 0 so later adapter rebuilds do
     * not jump back to it.
     */
    private void scrollToSavedPosition() {
        if (savedScrollPosition >= 0) {
            LinearLayoutManager layoutManager =
                    (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(savedScrollPosition, savedScrollOffset);
            }
            savedScrollPosition = -1;
            savedScrollOffset = 0;
        }
    }

    /**
     * Does nothing between the release of an old adapter and the creation of a new one.
     */
    private void forwardTorrentEvent(@NonNull PlaybackState controller) {
        FileListAdapter current = adapter;
        if (current != null) {
            current.onPlayerStateChanged(controller);
        }
    }

    /**
     * Static bridges that delegate to the private handlers of the given list.
     */
    public static void onResumeClick(FileList list, View v) {
        list.handleResumeClick(v);
    }

    public static boolean isSelectionActive(FileList list) {
        return list.isSelectionMode();
    }

    public static void setPlaybackStopped(FileList list, boolean stopping) {
        list.stopPlayback(stopping);
    }

    private TorrentFilesFragment getParentFragment() {
        return fragmentRef == null ? null : fragmentRef.get();
    }

    /**
     * Inflates the layout, looks up every child view and applies theme colors. The play button
     * starts with the pause icon until setPlaying sets the real state.
     */
    private void initViews(Context context) {
        inflate(context, LayoutIds.fileListLayout, this);
        recyclerView = findViewById(ViewIds.fileRecycler);
        placeholderText = findViewById(ViewIds.placeholder);
        singleFileView = findViewById(ViewIds.singleFileView);
        thumbnail = findViewById(ViewIds.thumbnail);
        defaultIcon = findViewById(ViewIds.defaultIcon);
        headerName = findViewById(ViewIds.headerName);
        ThemeColors.setDisabledTextColors(headerName.getContext(), headerName);
        headerSizeText = findViewById(ViewIds.headerSize);
        headerStatusText = findViewById(ViewIds.headerStatus);
        percentText = findViewById(ViewIds.percent);
        ThemeColors.setSecondaryTextColors(headerSizeText.getContext(), headerSizeText,
                headerStatusText, percentText, placeholderText);
        playButton = findViewById(ViewIds.playButton);
        boolean darkTheme = ThemeColors.isDarkTheme(playButton.getContext());
        playButton.setImageResource(darkTheme ? ResourceIds.pauseIconDark : ResourceIds.pauseIconLight);
        progressBar = findViewById(ViewIds.progressBar);
        progressBar.setProgressDrawable(ContextCompat.getDrawable(progressBar.getContext(),
                darkTheme ? ResourceIds.progressDarkDrawable : ResourceIds.progressLightDrawable));
        playingSwitch = findViewById(ViewIds.playingSwitch);
        playingSwitch.setOpenColor(ThemeColors.getColorById(playingSwitch.getContext(),
                darkTheme ? ColorIds.openColorDark : ColorIds.openColorLight));
        statusLabel = findViewById(ViewIds.statusLabel);
        ThemeColors.setHintTextColors(progressBar.getContext(), statusLabel);

        playButton.setOnClickListener(new FileListClickListener(this));
        playingSwitch.setOnCheckedChangeListener(new FileListSwitchListener(this));

        // Turning change animations off lets rebound rows update in place instead of cross-fading.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }
    }

    /**
     * Selection mode is the adapter's grid mode, so it is false when there is no adapter.
     */
    private boolean isSelectionMode() {
        return adapter != null && adapter.isGridMode();
    }

    /**
     * Passes flag true, so SelectionStore's id set is left unchanged and only its changed flag is
     * cleared.
     */
    private void handleResumeClick(View v) {
        SelectionStore.getInstance().changed = false;
        updatePlayback(true);
    }

    private void stopPlayback(boolean stopping) {
        updatePlayback(false);
    }

    /**
     * Toggles the selected torrent through CoreServiceHandle, resuming it when not playing and
     * pausing it when playing, then notifies the selector so its listeners refresh. With flag
     * false (the stop path), the id is also added to SelectionStore on resume or removed on pause;
     * for example, playing false and flag false give addId(id) followed by resumeTorrent(id). The
     * playing field itself changes only through setPlaying. Nothing happens without an attached
     * activity.
     */
    private void updatePlayback(boolean flag) {
        TorrentDetailActivity activity = getTorrentDetailActivity();
        TorrentSelector selector = activity == null ? null :
                TorrentSelector.getInstance();
        if (selector != null) {
            CoreServiceHandle s = CoreServiceHandle.instance;
            long id = selector.getTorrentId();
            if (!playing) {
                if (!flag) {
                    SelectionStore.getInstance().addId(id);
                }
                s.resumeTorrent(id);
            } else {
                if (!flag) {
                    SelectionStore.getInstance().removeId(id);
                }
                s.pauseTorrent(id);
            }
            selector.notifyTorrentUpdated(id);
        }
    }

    /**
     * Ignores the call when there is no activity, when either id is not positive, or when the
     * selector is showing a different torrent. In grid mode it toggles the file: a set that
     * becomes empty leaves grid mode, otherwise the set is persisted. Outside grid mode, pro users
     * start a selecting load rooted at the file, and other users navigate into the tree at that
     * id.
     */
    public void applyFileSelection(long torrentId, long fileId, boolean isPro) {
        TorrentDetailActivity activity = getTorrentDetailActivity();
        if (activity == null) {
            return;
        }
        if (torrentId <= 0 || fileId <= 0) {
            return;
        }
        TorrentSelector selector = TorrentSelector.getInstance();
        if (selector == null || selector.getTorrentId() != torrentId) {
            return;
        }
        if (adapter.isGridMode()) {
            Set<Long> set = adapter.toggleSelection(fileId);
            if (set.isEmpty()) {
                resetAdapterState(adapter);
            } else {
                saveFileSelection(set);
            }
            // The last flag means everything is selected; for example, 3 selected out of 3 files
            // gives true.
            int size = set.size(), count = getFileCounts();
            activity.updateSelectionUi(false, size, size == count);
            return;
        }
        if (isPro) {
            startFileLoad(adapter, true /* selecting */, fileId);
        } else {
            selector.selectTree(fileId);
        }
    }

    /**
     * Accepts counts only for the file set already confirmed, so results for an earlier set are
     * dropped, and then asks the fragment to update its button states.
     */
    public void onFileInfoUpdated(long torrentId, long fileSetId,
                int pendingFileCount,
                int openFileCount, @NonNull LinkedHashSet<Long> selectedIds) {
        if (torrentId == this.torrentId &&
                fileSetId == this.fileSetId) {
            this.openFileCount = openFileCount;
            this.pendingFileCount = pendingFileCount;
            this.selectedIds = selectedIds;
            TorrentFilesFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment != null) {
                fragment.updateButtonStates();
            }
        }
    }

    /**
     * Three cases: a selected entry with the included flag asks for folder access for that single
     * id; any other selected entry runs CollectFileIdsTask to gather the ids under it; with no
     * selected entry, the activity starts a load task for the whole torrent. Each case needs the
     * adapter for the torrent id.
     */
    public void removeSelectedFiles() {
        TorrentDetailActivity activity = getTorrentDetailActivity();
        if (activity == null) {
            return;
        }
        if (selectedFile != null && selectedFile.isIncludedFlag()) {
            HashSet<Long> set = new HashSet<>();
            set.add(selectedFile.getId());
            if (adapter != null) {
                activity.requestFolderAccess(adapter.getTorrentId(), set);
            }
        } else if (selectedFile != null) {
            if (adapter != null) {
                new CollectFileIdsTask(this, adapter.getTorrentId(), selectedFile.getId())
                        .execute();
            }
        } else if (adapter != null) activity.startLoadTask(adapter.getTorrentId());
    }

    /**
     * Grid mode with nothing selected yet: the activity shows its selection bar at a count of 0.
     */
    public void enterSelectionMode() {
        TorrentDetailActivity main = getTorrentDetailActivity();
        if (main == null || adapter == null) {
            return;
        }
        // Grid mode must be on before the bar appears, so the clicks that follow toggle selections
        // instead of opening files.
        adapter.setGridMode(true);
        main.updateSelectionUi(false, 0, false);
    }

    public void setAllFilesEnabled(boolean included) {
        if (adapter != null) {
            // The flag is passed straight to the adapter, so false clears every selection.
            adapter.selectAll(included);
        }
    }

    public void reloadFiles() {
        if (adapter != null) {
            // A non-selecting load sets pendingFileId to 0, so only a reply with fileSetId 0 is
            // accepted.
            startFileLoad(adapter, false /* selecting */, 0 /* rootId */);
        }
    }

    /** Whether the entry is a file rather than a folder; unknown entries count as files. */
    private static boolean isFile(long fileId) {
        // The database reference is released with decRefCount right after the lookup, before the
        // result is used.
        TorrentDatabase database = TorrentDatabase.getInstance();
        if (database == null) return true;
        FileEntry entry = database.fileTable.findById(fileId);
        database.decRefCount();
        return entry == null || entry.isIncludedFlag();
    }

    /**
     * Rebuilds the view for a new selection. Exactly one id of a file shows the single-file header in place
     * of the list, and the list shows only once the torrent's files are known. The adapter is always
     * released and recreated, so earlier grid mode and selection are lost. A null torrent or a
     * missing activity leaves the list without an adapter.
     */
    @Override
    public void onSelectionChanged(@Nullable TorrentEntity torrent,
                @Nullable FileEntry tree, @NonNull long[] ids) {
        // Active means the torrent's metadata is known; without it the placeholder shows and the
        // activity hides its toolbar buttons.
        boolean active = torrent != null && torrent.hasMetadata();
        boolean treeSelected = torrent != null && tree != null;
        Context context = getContext();
        if (context == null) {
            return;
        }
        placeholderText.setVisibility(active ? GONE : VISIBLE);
        if (!active) {
            TorrentDetailActivity activity = getTorrentDetailActivity();
            if (activity != null) {
                activity.hideToolbarButtons();
            }
        }
        // For example, ids {7} where entry 7 is a folder gives a count of 0, so the list path
        // below is taken.
        int selectionCount = ids.length;
        // A folder whose one entry is a folder stays a list to open; a file shows its header.
        if (selectionCount == 1 && !isFile(ids[0])) selectionCount = 0;
        // Resets the title first so the file title replaces the previous one; only torrents whose
        // kind is above 1 report the selected file.
        if (selectionCount == 1) {
            singleFileView.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
            // clear the current title
            if (titleListener != null) {
                titleListener.onTitleReset();
                if (torrent != null && torrent.getKind() > 1) {
                    titleListener.onFileSelected(torrent, ids[0]);
                }
            }
        } else {
            // With several ids or none, the list is visible only once metadata is known.
            recyclerView.setVisibility(active ? VISIBLE : GONE);
            singleFileView.setVisibility(GONE);
        }

        if (treeSelected) {
            // Kept for removeSelectedFiles, which decides what to remove from this entry.
            selectedFile = tree;
            if (titleListener != null) {
                titleListener.onTitleUpdate(tree.getPath(), selectionCount == 1);
            }
        } else {
            selectedFile = null;
        }

        // Complete torrents show the status label and switch; incomplete ones show progress,
        // percent and the play button.
        if (torrent != null && torrent.isComplete()) {
            headerStatusText.setVisibility(GONE);
            playButton.setVisibility(GONE);
            progressBar.setVisibility(GONE);
            percentText.setVisibility(GONE);
            statusLabel.setVisibility(VISIBLE);
            playingSwitch.setVisibility(VISIBLE);
        } else {
            headerStatusText.setVisibility(VISIBLE);
            playButton.setVisibility(VISIBLE);
            progressBar.setVisibility(VISIBLE);
            percentText.setVisibility(VISIBLE);
            statusLabel.setVisibility(GONE);
            playingSwitch.setVisibility(GONE);
        }
        // Overrides the block above: a single file in an incomplete torrent whose kind is above 1
        // hides every playback control and leaves only the status text.
        if ((selectionCount == 1) && (torrent != null && torrent.getKind() > 1) && (torrent != null && !torrent.isComplete())) {
            playingSwitch.setVisibility(GONE);
            statusLabel.setVisibility(GONE);
            playButton.setVisibility(GONE);
            progressBar.setVisibility(GONE);
            percentText.setVisibility(GONE);
        }

        // The activity is looked up only for a non-null torrent, which keeps torrent.getId() below
        // from being reached with null.
        TorrentDetailActivity main = torrent != null ? getTorrentDetailActivity() : null;
        if (adapter != null) {
            // The old adapter releases its header before it is dropped, so a replaced adapter does
            // not keep it.
            adapter.releaseHeader();
            adapter = null;
        }
        if (main == null) {
            recyclerView.setAdapter(null);
        } else {
            // The last argument is true only for a remote torrent while the core service is
            // running.
            adapter = new FileListAdapter(this, torrent.getId(),
                    false, torrent.isRemote() &&
                    CoreServiceHandle.instance.isRunning());
            adapter.setItemIds(ids);
            // The layout manager keeps the requested position and applies it on the next layout,
            // which follows setAdapter.
            scrollToSavedPosition();
            // Both branches set the adapter; non-pro users also get the header bound to the
            // recycler.
            if (ProStatus.isPro()) {
                recyclerView.setAdapter(adapter);
            } else {
                recyclerView.setAdapter(adapter);
                adapter.bindHeader(main, recyclerView, this);
            }
        }
    }

    /**
     * Turns on grid mode, marks the root as selected and records the pending pair that
     * onFileListUpdated must match. For example, torrent 12, root 40 and selecting true record
     * (12, 40); a non-selecting load records (12, 0). The task starts only for a non-zero torrent
     * id, but the pending pair is recorded either way.
     */
    public void startFileLoad(@NonNull FileListAdapter adapter, boolean selecting, long rootId) {
        TorrentDetailActivity main = getTorrentDetailActivity();
        if (main == null) {
            return;
        }
        adapter.setGridMode(true);
        adapter.setSelected(rootId, true);
        long id = adapter.getTorrentId();
        pendingTorrentId = id;
        pendingFileId = selecting ? rootId : 0;
        if (id != 0) {
            new FileSelectTask(this, id, selecting, rootId).execute();
        }
    }

    /**
     * Writes against the confirmed pair, so before any accepted reply the task receives ids 0 and
     * 0.
     */
    public void saveFileSelection(@NonNull Collection<Long> ids) {
        TorrentDetailActivity main = getTorrentDetailActivity();
        if (main == null) {
            return;
        }
        new MultiFileSelectTask(this,
                torrentId, fileSetId, ids).execute();
    }

    /**
     * Only the controller is forwarded; the media items are not used here.
     */
    @MainThread
    @Override
    public void onUpdate(@NonNull PlaybackState controller, @Nullable MediaEntity[] items) {
            forwardTorrentEvent(controller);
    }

    public boolean hasSelectedFiles() {
        return pendingFileCount > 0;
    }

    public boolean hasOpenFiles() {
        return openFileCount > 0;
    }

    @Override
    public void onTorrentSelected(@NonNull TorrentEntity torrent) {
        // The selector callbacks in this class are delegated to ListenerHelper with this view.
        ListenerHelper.clearTorrent(this, torrent);
    }

    public FileListAdapter getAdapter() {
        return adapter;
    }

    public ImageView getDefault_icon() {
        return defaultIcon;
    }

    /**
     * Zero without an adapter; callers compare it with the selected count to tell whether
     * everything is selected.
     */
    public int getFileCounts() {
        return adapter != null ? adapter.size() : 0;
    }

    public TextView getHeaderName() {
        return headerName;
    }

    public TextView getHeaderSizeText() {
        return headerSizeText;
    }

    public TextView getHeaderStatusText() {
        return headerStatusText;
    }

    public TextView getPercentText() {
        return percentText;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public ImageView getThumbnail() {
        return thumbnail;
    }

    /**
     * Null when no fragment is attached, when it has been collected, or when it has no activity.
     */
    public TorrentDetailActivity getTorrentDetailActivity() {
        TorrentFilesFragment fragment = getParentFragment();
        return fragment == null ? null : fragment.getDetailActivity();
    }

    public boolean hasPendingSelection() {
        // True only when the adapter has selected rows and the last accepted update also reported
        // selected ids.
        return adapter.selectedCount() > 0 && selectedIds != null && selectedIds.size() > 0;
    }

    @Override
    public void onTorrentIdsChanged(long[] ids) {
        ListenerHelper.notifyTorrentIds(this, ids);
    }

    @Override
    public void onTreeUpdated(long torrentId) {
        ListenerHelper.notifyTorrentId(this, torrentId);
    }

    @Override
    public void onTorrentChanged(TorrentEntity torrent) {
        ListenerHelper.notifyTorrentIfPresent(this, torrent);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void refreshAdapter() {
        FileListAdapter current = adapter;
        if (current != null) {
            resetAdapterState(current);
            current.notifyDataSetChanged();
        }
    }

    /**
     * Leaving grid mode is the whole reset, shared by refreshAdapter and applyFileSelection when
     * the selection empties.
     */
    void resetAdapterState(@NonNull FileListAdapter current) {
        current.setGridMode(false);
    }

    /**
     * Needs an activity, an adapter, a non-zero torrent id and a non-empty selection. It shows a
     * wait dialog tied to this list before FileSetCollectTask runs with the selected ids and the
     * flag.
     */
    public void startSelectedDownload(boolean selecting) {
        TorrentDetailActivity main = getTorrentDetailActivity();
        if (main == null || adapter == null) {
            return;
        }
        long id = adapter.getTorrentId();
        Collection<Long> ids = adapter.getSelectedIds();
        if (id == 0 || ids.isEmpty()) {
            return;
        }
        main.showWaitDialog(0, new FileListSelectionSource(this));
        FileSetCollectTask task = new FileSetCollectTask(this,
                id, ids, selecting);
        task.execute();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        TorrentSelector selector = TorrentSelector.getInstance();
        if (selector != null) {
            selector.addListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        TorrentSelector selector = TorrentSelector.getInstance();
        if (selector != null) {
            selector.removeListener(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * True when the selector has a current tree, i.e. a folder level is open.
     */
    public boolean hasActiveFile() {
        TorrentSelector selector = TorrentSelector.getInstance();
        FileEntry tree = selector == null ? null :
                selector.getCurrentTree();
        return tree != null;
    }

    /**
     * The switch mirrors the state, and the button shows pause while playing and play otherwise,
     * in the theme's variant.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        playingSwitch.setChecked(playing);
        boolean darkTheme = ThemeColors.isDarkTheme(playButton.getContext());
        if (playing) {
            playButton.setImageResource(darkTheme ? ResourceIds.pauseIconDark : ResourceIds.pauseIconLight);
        } else {
            playButton.setImageResource(darkTheme ? ResourceIds.playIconDark : ResourceIds.playIconLight);
        }
    }

    public void setRemoteStatus(boolean visible) {
        FileListAdapter current = adapter;
        if (current != null) {
            current.setExpanded(visible);
        }
    }

    public void setUpdateTitleListener(SelectionListener listener) {
        this.titleListener = listener;
    }

    /**
     * Ignores clicks without an activity or for a torrent other than the selector's. In grid mode
     * the click toggles the file and persists a non-empty set, but unlike applyFileSelection an
     * empty set stays in grid mode. A sequential click starts a load, and remote torrents only
     * show a message. Non-streamable files open as saved items, while streamable ones open only
     * when the player is connected.
     */
    public void onFileClicked(@NonNull FileEntry info, boolean sequential) {
        TorrentDetailActivity main = getTorrentDetailActivity();
        if (main == null) {
            return;
        }
        long fileId = info.getId();
        FileType fileType = info.getFileType();
        long torrentId = info.getTorrentId();
        TorrentSelector selector = TorrentSelector.getInstance();
        TorrentEntity torrent = selector == null ||
                selector.getTorrentId() != torrentId ? null :
                selector.getCurrentTorrent();
        if (torrent == null) {
            return;
        }
        if (adapter.isGridMode()) {
            Set<Long> set = adapter.toggleSelection(fileId);
            if (!set.isEmpty()) {
                saveFileSelection(set);
            }
            main.updateSelectionUi(false, set.size(), set.size() == getFileCounts());
            return;
        }
        if (sequential) {
            startFileLoad(adapter, false /* selecting */, fileId);
            return;
        }
        if (torrent.isRemote()) {
            main.showToastRes(AppResourceIds.sequentialDownloadMessage);
            return;
        }
        if (!fileType.streamable) {
            MediaLibrary library = MediaLibrary.getInstance();
            library.getPlayerControls().openSavedItem(torrent, info);
        } else if (BaseApplication.playerState.isConnected()) {
            boolean ondrage = torrent.isComplete();
            // Any streamable type other than VIDEO is reported with the audio names; for example,
            // a complete video gives "playFile" and an incomplete audio file gives
            // "streamAudioFile".
            String name = fileType == FileType.VIDEO ?
                    ondrage ? "playFile" : "streamFile" :
                    ondrage ? "playAudioFile" : "streamAudioFile";
            EventTracker.reportEvent(main, "streaming", name);
            MediaLibrary library = MediaLibrary.getInstance();
            library.getPlayerControls().openFileEntry(main, torrent, info);
        }
    }

    @Override
    public String tag() {
        return Logger2.tagOf(this);
    }

    /**
     * Moves up one folder by selecting the current tree's parent; this is skipped in grid mode and
     * at the top level. The title then shows the new tree's path, or the torrent name once no tree
     * is current.
     */
    public void syncFileSelection() {
        if (adapter != null && adapter.isGridMode()) {
            return;
        }
        TorrentSelector selector = TorrentSelector.getInstance();
        FileEntry currentTree = selector == null ? null :
                selector.getCurrentTree();
        if (currentTree == null) return;
        selector.selectTree(currentTree.getParentId());
        if (titleListener != null) {
            if (TorrentSelector.getInstance().getCurrentTree() != null) {
                selectedFile = TorrentSelector.getInstance().getCurrentTree();
                titleListener.onTitleUpdate(TorrentSelector.getInstance().getCurrentTree().getPath(), false);
            } else {
                selectedFile = null;
                titleListener.onTitleUpdate(TorrentSelector.getInstance().getCurrentTorrent().getName(), false);
            }
        }
    }

    /**
     * Values in a saved Bundle override the current scroll pair, and a missing key keeps the
     * current value.
     */
    public void attachFragment(@NonNull TorrentFilesFragment fragment,
                @Nullable Bundle savedState) {
        fragmentRef = new WeakReference<>(fragment);
        int index = savedScrollPosition;
        int fOffset = savedScrollOffset;
        if (savedState != null) {
            index = savedState.getInt(FILES_INDEX_KEY, index);
            fOffset = savedState.getInt(FILES_OFFSET_KEY, fOffset);
        }
        savedScrollPosition = index;
        savedScrollOffset = fOffset;
    }

    /**
     * Pairs with registerListener. It stops player updates, drops the fragment so activity-bound
     * actions do nothing, and releases the adapter's header.
     */
    public void unregisterListener() {
        BaseApplication.playerState.removeListener(this);
        fragmentRef = null;
        if (adapter != null) {
            adapter.releaseHeader();
            adapter = null;
        }
    }

    public void registerListener() {
        BaseApplication.playerState.addListener(this);
    }

    /**
     * Accepts only the reply that matches the pending pair; for example, after reloadFiles on
     * torrent 12 records (12, 0), a reply for (12, 40) is discarded. An accepted reply becomes the
     * confirmed pair, the pending pair is cleared, and the selection bar gets the adapter's
     * selected count and the all-selected flag.
     */
    public void onFileListUpdated(long torrentId, long fileSetId, int pendingFileCount, int openFileCount, @NonNull LinkedHashSet<Long> selectedIds) {
        if (torrentId == pendingTorrentId && fileSetId == pendingFileId) {

            this.torrentId = torrentId;

            this.fileSetId = fileSetId;
            pendingFileId = 0;
            pendingTorrentId = 0;
            this.openFileCount = openFileCount;
            this.pendingFileCount = pendingFileCount;
            this.selectedIds = selectedIds;
            TorrentDetailActivity main = getTorrentDetailActivity();
            if (main != null) {
                int count1 = adapter.selectedCount(), count = getFileCounts();
                main.updateSelectionUi(false, count1, count1 == count);
            }
        }
    }
}
