/*
 * Shows one torrent's files and lets the user select, share, move, delete, copy or save them.
 * initViews registers two result launchers, installs the file list fragment, reads the current
 * torrent from TorrentSelector and builds the popup menu; after that, every tap goes through
 * onClick. Selection state lives in the fragment's FileList, and updateSelectionUi mirrors it into
 * the title bar, the selection bar and the select-all label. Saving to a user folder takes two
 * steps: requestFolderAccess parks a task id and file ids in fields, and grantTreeAccess consumes
 * them when the system folder picker returns. Public static forward methods let listener objects
 * reach the private result handlers.
 */
package com.brinodex.app.torrent.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.safedk.android.utils.Logger;

import app.base.AppResourceIds;
import app.base.BaseActivity;
import app.base.BaseApplication;
import app.base.ColorIds;
import app.base.LayoutIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import app.base.TorrentSelector;

import app.torrent.detail.TorrentDetailDialogClickListener;
import app.torrent.detail.TorrentDetailFileResultListener;
import app.torrent.detail.TorrentDetailLaunchResultListener;

import app.ads.request.FileUtils;
import app.ads.request.InfoHash;
import app.ads.request.StorageLocations;

import app.analytics.EventTracker;

import app.media.MediaLibrary;

import app.media2.BaseMediaRecord;
import app.media2.TorrentEntity;

import app.share.TorrentShare;

import app.torrent.task.CollectTorrentFilesTask;
import app.torrent.task.MoveTorrentTask;
import app.torrent.task.ResolveFileTask;
import app.torrent.task.SaveTorrentFilesTask;

import ui.AppUtils;

import app.util2.DownloadFolders;
import app.util2.Settings2;
import app.util2.ThemeColors;
import app.util2.TitledAlertBuilder;

import app.dialogs.DirectoryNavigatorView;
import app.fragments.TorrentFilesFragment;
import com.brinodex.app.torrent.view.FileList;
import app.player.PlayerExtras;
import app.tabs.ExternalViewerLauncher;
import app.ui.BannerController;

import com.google.android.material.internal.EdgeToEdgeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Acts as its own View.OnClickListener, so every button and popup item shares the one onClick
 * dispatcher, which branches on view id.
 */
public class TorrentDetailActivity extends BaseActivity implements View.OnClickListener {

    // View
    private RelativeLayout rootLayout;
    private ImageView backButton, menuButton, actionButton, clearSelectionButton, cancelButton;
    private TextView titleText;
    private TextView selectAllText;
    private RelativeLayout emptyLayout;
    private LinearLayout listLayout, bottomBar;
    private View statusBarView;
    private TextView selectionCountText;
    private PopupWindow popupMenu;
    /**
     * Holds the last allSelected value given to updateSelectionUi; the select-all tap inverts it
     * to decide whether to select every file or none.
     */
    private boolean allSelected;

    // Torrent
    private TorrentEntity torrent;

    // Fragment
    private TorrentFilesFragment fileListFragment;

    // Launcher
    private ActivityResultLauncher<Intent> externalLauncher;
    /**
     * Launcher for the system folder-tree picker that requestFolderAccess opens.
     */
    private ActivityResultLauncher<Intent> openTreeLauncher;
    /**
     * File ids waiting for the folder picker's answer; set together with pendingTaskId in
     * requestFolderAccess, and cleared in grantTreeAccess or when the launch fails.
     */
    @Nullable private Collection<Long> pendingIds;
    /**
     * Task id of the request in flight; 0 means none, and requestFolderAccess refuses new requests
     * while it is nonzero.
     */
    private long pendingTaskId = 0L;
    private List<String> pendingPaths = new ArrayList<>();

    /**
     * Turns selection off for every file, restores the normal title bar with a zero count, and
     * refreshes the adapter so the list reflects the change.
     */
    private void exitSelectionMode() {
        fileListFragment.getFileList().setAllFilesEnabled(false);
        updateSelectionUi(true, 0, false);
        fileListFragment.getFileList().refreshAdapter();
    }

    /**
     * Copies value as plain text; if the clipboard service is unavailable, nothing happens.
     */
    private void copyToClipboard(@NonNull String label, @NonNull String value) {
        final ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        final ClipData clip = manager == null ? null : ClipData.newPlainText(label, value);
        if (clip != null) manager.setPrimaryClip(clip);
    }

    /**
     * Public static bridge so a result listener outside this class can reach the private
     * handleLaunchResult.
     */
    public static void forwardLaunchResult(TorrentDetailActivity activity, ActivityResult result) {
        activity.handleLaunchResult(result);
    }

    /**
     * Handles the result of a viewer started through externalLauncher. It acts only on result code
     * 1 with the external-player setting on: a returned URI is reopened through the player
     * controls; otherwise a file index is read and resolved. Example: no URI, a non-empty InfoHash
     * and index 3 run ResolveFileTask(this, hash, 3) and log the event, while a missing index
     * gives -1, clears retried and logs nothing.
     */
    @Deprecated
    private void handleLaunchResult(ActivityResult result) {
        final Intent data = result.getData();
        final int resultCode = result.getResultCode();
        // Set when the external player failed and playback is retried
        boolean retried = true;
        if (resultCode == 1 && Settings2.externalPlayerEnabled.getValue(BaseApplication.getInstance())) {
            if (data != null) {
                final Uri fileUri = data.getParcelableExtra(PlayerExtras.EXTRA_URI);
                if (fileUri != null) {
                    final ExternalViewerLauncher launcher = MediaLibrary.getInstance().getPlayerControls();
                    if (launcher != null) launcher.openUri(fileUri);
                } else {
                    final InfoHash infoHash;
                    // The skip flag forces a null hash, which keeps fileIndex at -1 and so ends in
                    // the no-retry branch.
                    if (data.getBooleanExtra(PlayerExtras.EXTRA_SKIP_FILE, false)) {
                        infoHash = null;
                    } else {
                        infoHash = data.getParcelableExtra(PlayerExtras.EXTRA_FILE);
                    }
                    int fileIndex = -1;
                    // The index is read only when there is a non-empty hash, so ResolveFileTask
                    // never receives a null or empty one.
                    if (infoHash != null && !infoHash.isEmpty()) {
                        fileIndex = data.getIntExtra(PlayerExtras.EXTRA_FILE_INDEX, -1);
                    }
                    if (fileIndex >= 0) {
                        new ResolveFileTask(this, infoHash, fileIndex).execute();
                    } else {
                        retried = false;
                    }
                }
            } else {
                retried = false;
            }
            // The event is logged for the URI branch and for a resolved index, not when data or a
            // valid index is missing.
            if (retried) {
                EventTracker.reportEvent(this, "play", "video_external_player_on_error");
            }
        }
    }

    /**
     * Starts the intent in the given context; a null intent is ignored.
     */
    public static void launchActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Builds the overflow popup once from the current torrent, so it must run after torrent is
     * set; since only initViews calls it, the button visibilities are not recomputed later.
     */
    private void createPopupMenu() {
        final View container = LayoutInflater.from(this).inflate(LayoutIds.popupMenu, (ViewGroup) findViewById(ResourceIds2.rootLayout), false);
        container.findViewById(ResourceIds2.menuDelete).setOnClickListener(this);
        container.findViewById(ResourceIds2.menuMove).setOnClickListener(this);
        container.findViewById(ResourceIds2.menuInfo).setOnClickListener(this);
        final TextView copyButton = container.findViewById(ResourceIds2.menuCopy);
        copyButton.setOnClickListener(this);
        final TextView selectButton = container.findViewById(ResourceIds2.menuSelect);
        selectButton.setOnClickListener(this);

        final BaseMediaRecord item = torrent;

        // Copy is offered only for a torrent that reports a size.
        if (item != null && item.hasSize()) {
            copyButton.setVisibility(View.VISIBLE);
        } else {
            copyButton.setVisibility(View.GONE);
        }

        // Select is hidden only for a kind 1 torrent without a size; it shows when there is no
        // torrent, when the kind is not 1, or when a size exists.
        if (item == null || item.getKind() != 1 || (item != null && item.hasSize())) {
            selectButton.setVisibility(View.VISIBLE);
        } else {
            selectButton.setVisibility(View.GONE);
        }

        popupMenu = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable lets a tap outside the popup dismiss it.
        popupMenu.setFocusable(true);
        popupMenu.setOutsideTouchable(true);
    }

    private void initViews() {
        // Activity-result launchers must be registered before the activity is started, so both are
        // registered during view setup.
        externalLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new TorrentDetailLaunchResultListener(this));
        fileListFragment = new TorrentFilesFragment();
        // commitAllowingStateLoss commits even after state was saved, at the cost that the
        // transaction may not be restored.
        getSupportFragmentManager().beginTransaction()
                .replace(ResourceIds2.fragmentContainer, fileListFragment)
                .commitAllowingStateLoss();
        // listLayout is the titleBar view and emptyLayout is the selectionBar view;
        // updateSelectionUi shows one and hides the other.
        listLayout = findViewById(ResourceIds2.titleBar);
        emptyLayout = findViewById(ResourceIds2.selectionBar);
        statusBarView = findViewById(ResourceIds2.statusBarView);
        selectionCountText = findViewById(ResourceIds2.selectionCount);
        selectAllText = findViewById(ResourceIds2.selectAll);
        selectAllText.setOnClickListener(this);
        bottomBar = findViewById(ResourceIds2.bottomBar);
        titleText = findViewById(ResourceIds2.titleText);
        rootLayout = findViewById(ResourceIds2.rootLayout);
        backButton = findViewById(ResourceIds2.backButton);
        actionButton = findViewById(ResourceIds2.actionButton);
        clearSelectionButton = findViewById(ResourceIds2.clearSelectionButton);
        menuButton = findViewById(ResourceIds2.menuButton);
        cancelButton = findViewById(ResourceIds2.cancelButton);
        // When there is no selector or no current torrent, torrent stays null, the title is left
        // unchanged and the popup is built for the null case.
        final TorrentSelector torrentSelector = TorrentSelector.getInstance();
        if (torrentSelector != null) {
            torrent = torrentSelector.getCurrentTorrent();
            if (torrent != null) {
                final boolean isAudioTorrent = torrent.getKind() == 1;
                setStatusBarStyle(isAudioTorrent);
                final String trimmedPath = torrent.getName().trim();
                titleText.setText(trimmedPath);
            }
        }
        // Runs after torrent is assigned because the popup's button visibility depends on it.
        createPopupMenu();
        
        // Initialize tree launcher for SAF folder access
        openTreeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new TorrentDetailFileResultListener(this));
    }

    public static void forwardTreeResult(TorrentDetailActivity activity, ActivityResult result) {
        activity.handleTreeResult(result);
    }
    
    private void handleTreeResult(ActivityResult result) {
        grantTreeAccess(result.getResultCode(), result.getData());
    }
    
    /**
     * Reads and clears the pending request before any check, so every outcome, including a
     * cancelled picker, frees requestFolderAccess for the next call. On success, the chosen tree
     * URI becomes the saved starting point for the next picker. Persistable read and write grants
     * keep the URI usable across restarts, and SaveTorrentFilesTask receives the stored task id
     * and file ids.
     */
    private void grantTreeAccess(int resultCode, @Nullable Intent data) {
        final Collection<Long> ids = pendingIds;
        final long taskId = pendingTaskId;
        pendingIds = null;
        pendingTaskId = 0L;
        if (taskId == 0L || resultCode != RESULT_OK || data == null) return;
        if (ids == null || ids.isEmpty()) return;
        
        final Uri treeUri = data.getData();
        if (treeUri == null) return;
        final String treeUriString = treeUri.toString();

        final ContentResolver resolver = getContentResolver();
        Settings2.saveFilesDefaultUri.setValue(BaseApplication.getInstance(), treeUriString);
        resolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        resolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        
        new SaveTorrentFilesTask(this, treeUri, taskId, ids).execute();
    }

    /**
     * Chooses the starting directory, then shows a folder navigator whose Move button goes to
     * TorrentDetailDialogClickListener. An empty volume uses the save path as is; a mounted UUID
     * volume joins the save path under that location's dir, so uuid X with save path Movies/a
     * starts at X's dir plus Movies/a.
     */
    private void showFolderPicker(@NonNull TorrentEntity item) { File startingDir = null;
        final String basePath = item.getVolume();
        if (basePath.isEmpty()) {
            if (!TextUtils.isEmpty(item.getSavePath())) {
                startingDir = new File(item.getSavePath());
            }
        } else if (StorageLocations.isUuidMounted(basePath)) {
            final String storagePath = item.getSavePath();
            if (!TextUtils.isEmpty(storagePath)) {
                StorageLocations.StorageLocation location = null;
                for (StorageLocations.StorageLocation loc : StorageLocations.getLocations()) {
                    // There is no break, so if several locations share the uuid, the last one
                    // wins.
                    if (loc.uuid.equals(basePath)) location = loc;
                }
                if (location != null) {
                    startingDir = new File(location.dir, storagePath);
                }
            }
        }
        // Falls back to DownloadFolders' downloads directory whenever FileUtils.exists does not
        // accept the candidate.
        if (!FileUtils.exists(startingDir)) {
            startingDir = DownloadFolders.getDownloadsDir(this);
        }

        final DirectoryNavigatorView navigator = new DirectoryNavigatorView(this);
        if (startingDir != null) navigator.setCurrentFolder(startingDir);
        final TitledAlertBuilder builder = new TitledAlertBuilder(this);
        builder.setTitle(AppResourceIds.folder_select);
        builder.setView(navigator);
        builder.setPositiveButton(AppResourceIds.move, new TorrentDetailDialogClickListener(this, navigator, item));
        builder.setNegativeButton(AppResourceIds.cancel, null);
        builder.show();
    }

    /**
     * Public static bridge so the dialog's click listener can reach the private pickFolderResult.
     */
    public static void forwardFolderPick(TorrentDetailActivity activity, DirectoryNavigatorView navigator, TorrentEntity item, DialogInterface dialog, int which) {
        activity.pickFolderResult(navigator, item, dialog, which);
    }

    /**
     * When Move is pressed, moves the torrent to the navigator's current folder, but only if
     * AppUtils.validateFile accepts its absolute path; a null folder does nothing.
     */
    private void pickFolderResult(DirectoryNavigatorView navigator, TorrentEntity item, DialogInterface dialog, int which) {
        final File folder = navigator.getCurrentFolder();
        if (folder != null) {
            final String path = folder.getAbsolutePath();
            if (AppUtils.validateFile(this, path)) {
                final MoveTorrentTask task = new MoveTorrentTask(this, item.getId(), path);
                task.execute();
            }
        }
    }

    /**
     * The small icons and their larger surrounding areas register the same listener, so a tap on
     * either gives the same action.
     */
    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        findViewById(ResourceIds2.backArea).setOnClickListener(this);
        actionButton.setOnClickListener(this);
        findViewById(ResourceIds2.actionArea).setOnClickListener(this);
        findViewById(ResourceIds2.clearSelectionButton).setOnClickListener(this);
        findViewById(ResourceIds2.menuButton).setOnClickListener(this);
        findViewById(ResourceIds2.bottomMenuButton).setOnClickListener(this);
        findViewById(ResourceIds2.cancelButton).setOnClickListener(this);
    }

    /* External */

    public void startLoadTask(long torrentId) {
        // Starts a CollectTorrentFilesTask for the given torrent id.
        final CollectTorrentFilesTask task = new CollectTorrentFilesTask(this, torrentId);
        task.execute();
    }

    public void requestFolderAccess(long taskId, @NonNull Collection<Long> ids) {
        // Rejects with a toast when the launcher is missing, another request is still pending, the
        // task id is 0 or there are no ids; otherwise parks the ids and task id for
        // grantTreeAccess and opens the tree picker.
        if (openTreeLauncher == null || pendingTaskId != 0L || taskId == 0L || ids.isEmpty()) {
            Toast.makeText(this, AppResourceIds.FILE_ERR_SAVE_UNKNOWN, Toast.LENGTH_LONG).show();
            return;
        }
        pendingIds = ids;
        pendingTaskId = taskId;
        final Intent treeIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        treeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        // EXTRA_INITIAL_URI exists only from API 26, so older devices open the picker at its
        // default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String treeUriString = Settings2.saveFilesDefaultUri.getValue(BaseApplication.getInstance());
            if (!TextUtils.isEmpty(treeUriString)) {
                // A bad saved value loses only the initial location; the picker still opens.
                try {
                    final Uri treeUri = Uri.parse(treeUriString);
                    treeIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, treeUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            openTreeLauncher.launch(treeIntent);
        } catch (Exception e) {
            // Clearing pending state here keeps a failed launch from blocking every later request.
            pendingIds = null;
            pendingTaskId = 0L;
            logError(e);
            Toast.makeText(this, AppResourceIds.FILE_ERR_SAVE_UNKNOWN, Toast.LENGTH_LONG).show();
        }
    }

    /* External */

    public boolean startExternalIntent(@Nullable Intent intent) {
        // Launches through externalLauncher so the viewer's result returns to this activity. On
        // success the banner controller is paused; on failure a snackbar appears on listLayout.
        // Returns whether the launch went through.
        boolean success = false;
        if (intent != null && externalLauncher != null) {
            try {
                externalLauncher.launch(intent);
                success = true;
            } catch (Exception e) {
                logError(e);
            }
        }
        if (success) {
            final BannerController manager = BaseApplication.getInstance().getManager();
            if (manager != null) manager.pause();
        } else {
            showSnackbarRes(listLayout, AppResourceIds.FILE_ERR_MEDIA_UNKNOWN);
        }
        return success;
    }

    public void showToastRes(int textRes) {
        Toast.makeText(this, textRes, Toast.LENGTH_SHORT).show();
    }

    public void setTitleText(String text) {
        titleText.setText(text);
    }

    /* Override */

    @Override
    protected int getLayoutRes() {
        return LayoutIds.activityTorrentDetail;
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void initViews(Bundle savedInstanceState) {
        // View setup must finish before click listeners are bound, because bindClickListeners uses
        // the fields set here.
        initViews();
        bindClickListeners();
    }

    /**
     * Switches between the normal bar (showList true) and the selection bar with a count. A count
     * above 1 gets the selected-suffix string, 1 gets the singular one and 0 shows nothing; for
     * example, 3 selected shows "3" plus FILE_COUNT_SELECTED. The footer shows only in selection
     * mode, and the fragment's controls are enabled only while something is selected.
     */
    public void updateSelectionUi(boolean showList, int selectedCount, boolean allSelected) {
        if (showList) {
            // Kind 1 keeps the normal bar hidden, matching setStatusBarStyle.
            listLayout.setVisibility(torrent != null && torrent.getKind() == 1 ? View.GONE : View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            listLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // Selected items count
            String countText = "";
            if (selectedCount > 1) {
                countText = selectedCount + getString(AppResourceIds.FILE_COUNT_SELECTED);
            } else if (selectedCount == 1) {
                countText = "1" + getString(AppResourceIds.FILE_COUNT);
            }
            selectionCountText.setText(countText);
        }
        this.allSelected = allSelected;
        if (allSelected) {
            selectAllText.setText(AppResourceIds.select_none);
        } else {
            selectAllText.setText(AppResourceIds.select_all);
        }
        fileListFragment.setControlsEnabled(selectedCount > 0);
        fileListFragment.setFooterVisible(!showList);
    }

    @Override
    public void onBackPressed() {
        // Back leaves selection mode first, then goes up a folder; at the root it closes the screen.
        if (FileList.isSelectionActive(fileListFragment.getFileList())) {
            exitSelectionMode();
        } else if (fileListFragment.getFileList().hasActiveFile()) {
            fileListFragment.getFileList().syncFileSelection();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == ResourceIds2.backButton || id == ResourceIds2.backArea) {
            onBackPressed();
        } else if (id == ResourceIds2.actionButton || id == ResourceIds2.actionArea) {
            TorrentShare.shareTorrent(this, torrent);
        } else if (id == ResourceIds2.selectAll) {
            if ((fileListFragment != null) && (fileListFragment.getFileList() != null)) {
                // Inverts the stored allSelected: selecting all reports getFileCounts as the count
                // and clearing reports 0; both stay in selection mode.
                final boolean select = !allSelected;
                fileListFragment.getFileList().setAllFilesEnabled(select);
                updateSelectionUi(false, select ? fileListFragment.getFileList().getFileCounts() : 0, select);
            }
        } else if (id == ResourceIds2.menuButton) {
            // The same popup is anchored to the title bar here and to the bottom bar from
            // bottomMenuButton.
            popupMenu.showAsDropDown(findViewById(ResourceIds2.titleBar), 0, 0, Gravity.END);
        } else if (id == ResourceIds2.clearSelectionButton) {
            if ((fileListFragment != null) && (fileListFragment.getFileList() != null)) {
                fileListFragment.getFileList().setAllFilesEnabled(false);
            }
            // Clears the selection but stays in selection mode, unlike cancelButton, which leaves
            // it.
            updateSelectionUi(false, 0, false);
        } else if (id == ResourceIds2.cancelButton) {
            exitSelectionMode();

            if ((fileListFragment != null)) {
                fileListFragment.setFooterVisible(false);
            }
        } else if (id == ResourceIds2.menuSelect) {
            if ((fileListFragment != null) && (fileListFragment.getFileList() != null)) {
                fileListFragment.getFileList().enterSelectionMode();
            }
            popupMenu.dismiss();
        } else if (id == ResourceIds2.menuDelete) {
            AppUtils.deleteTrack(torrent, this, null);
            popupMenu.dismiss();
        } else if (id == ResourceIds2.menuMove) {
            showFolderPicker(torrent);
            popupMenu.dismiss();
        } else if (id == ResourceIds2.menuInfo) {
            launchActivity(this, new Intent(this, TorrentDetailInfoActivity.class));
            popupMenu.dismiss();
        } else if (id == ResourceIds2.menuCopy) {
            // The torrent name becomes the clip label and its URL the copied text.
            copyToClipboard(torrent.getName(), torrent.getUrl());
            popupMenu.dismiss();
        } else if (id == ResourceIds2.bottomMenuButton) {
            popupMenu.showAsDropDown(findViewById(ResourceIds2.bottomBar), 0, 0, Gravity.END);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onResume() {
        // Colors and icons are reapplied on every resume so that a theme change made while the
        // screen was away takes effect.
        super.onResume();
        // Runtime theme
        final boolean isDarkTheme = ThemeColors.isDarkTheme(this);
        rootLayout.setBackgroundColor(ThemeColors.getPrimaryTextColor(this));
        // Runtime icons
        backButton.setImageResource(isDarkTheme ? ResourceIds.icBackDark : ResourceIds.icBackLight);
        ThemeColors.setDisabledTextColors(this, new TextView[]{titleText, selectionCountText});
        actionButton.setImageResource(isDarkTheme ? ResourceIds.icActionDark : ResourceIds.icActionLight);
        clearSelectionButton.setImageResource(isDarkTheme ? ResourceIds.icClearDark : ResourceIds.icClearLight);
        menuButton.setImageResource(isDarkTheme ? ResourceIds.icMenuDark : ResourceIds.icMenuLight);
        cancelButton.setImageResource(isDarkTheme ? ResourceIds.icCancelDark : ResourceIds.icCancelLight);
        // Runtime text
        ThemeColors.setHighlightTextColors(this, selectAllText);
        // Runtime status bar
        statusBarView.setBackgroundColor(ContextCompat.getColor(this, isDarkTheme ? ColorIds.statusBarViewDark : ColorIds.statusBarViewLight));
        final BaseMediaRecord item = torrent;
        if (item != null) {
            final boolean isAudioTorrent = item.getKind() == 1;
            setStatusBarStyle(isAudioTorrent);
            // setStatusBarStyle shows listLayout for a torrent whose kind is not 1, so listLayout
            // is hidden again while the selection bar is up.
            if (emptyLayout.getVisibility() == View.VISIBLE) {
                listLayout.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("RestrictedApi")
    public void setStatusBarStyle(boolean isAudio) {
        // Kind 1 screens get a black status bar with light icons, the bottom bar and no title bar
        // or status bar view. Other screens follow the theme, with dark icons on a light theme,
        // and show the title bar and the status bar view.
        if (isAudio) {
            EdgeToEdgeUtils.setLightStatusBar(getWindow(), false);
        } else {
            final boolean isDarkTheme = ThemeColors.isDarkTheme(this);
            EdgeToEdgeUtils.setLightStatusBar(getWindow(), !isDarkTheme);
        }
        getWindow().setStatusBarColor(isAudio ? Color.BLACK : ThemeColors.getPrimaryTextColor(this));
        bottomBar.setVisibility(isAudio ? View.VISIBLE : View.GONE);
        listLayout.setVisibility(isAudio ? View.GONE : View.VISIBLE);
        statusBarView.setVisibility(isAudio ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides the share, clear-selection and menu buttons; nothing in this class shows them again.
     */
    public void hideToolbarButtons() {
        actionButton.setVisibility(View.GONE);
        findViewById(ResourceIds2.clearSelectionButton).setVisibility(View.GONE);
        findViewById(ResourceIds2.menuButton).setVisibility(View.GONE);
    }

}
