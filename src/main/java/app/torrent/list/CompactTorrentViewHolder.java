/*
 * Binds one torrent into a compact list row: title, size, an active or paused label with its
 * switch, warning and storage-unavailable rows, and a thumbnail. updateState stores the
 * select-mode, paused and pinned flags, then rebinds through onBind, which calls bindTorrent and
 * then draws the selection marker and the switch. While binding, bindTorrent also pauses or
 * resumes the torrent through CoreServiceHandle so it matches SelectionStore, and it starts a
 * TorrentFileProgressTask. onDataLoaded applies thumbnail data at once or keeps it in pendingTask
 * until runPendingTask is called. A thumbnail tap either acts as a row tap in select mode or, when
 * autoOpen is set, schedules ReleaseCallbackTask.
 */
package app.torrent.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import callbacks.LongEventListener;

import com.brinodex.app.main.MainActivity;
import com.brinodex.app.service.CoreServiceHandle;
import com.brinodex.app.view.CustomSwitch;
import com.brinodex.app.view.SlidingButtonView;

import app.base.AppResourceIds;
import app.base.BaseApplication;
import app.base.ColorIds;
import app.base.ResourceIds;
import app.base.ResourceIds2;
import app.base.ThemeHelper;
import app.base.TorrentSelector;

import app.ads.request.FileUtils;
import app.ads.request.StorageLocations;

import app.media.MediaUtils;

import app.media2.MediaSection;
import app.media2.TorrentEntity;
import app.media2.TorrentUtils;

import app.torrent.task.TorrentFileProgressTask;

import app.util2.FileSizeFormatter;
import app.util2.ThemeColors;

import ui.SelectionStore;

public class CompactTorrentViewHolder extends BaseItemViewHolder {

    /**
     * Set only by updateState. isPaused picks the warning label and isPinned picks the selection
     * icon; neither depends on the bound torrent's own paused state.
     */
    private boolean isPinned, selectMode, isPaused;

    /**
     * Id of the bound torrent, or 0 when none is bound; dispatchCallback sends nothing while it is
     * 0.
     */
    private long torrentId = 0L;

    /**
     * When null, auto-open is off entirely, because bindTorrent then never sets autoOpen.
     */
    @Nullable private final LongEventListener callback;

    /**
     * True only after a bind finds no error, no select mode, a listener, a torrent that is not
     * removed and a nonzero media id; it is reset at the start of every bind.
     */
    private boolean autoOpen;

    /**
     * Title last written to titleText, so the title view is rewritten only when the name changes;
     * a null bind clears it so the next bind always writes the title.
     */
    private String lastName;

    // Root layout.
    public LinearLayout rootLayout;

    // Content Layout.
    public ConstraintLayout contentLayout;

    private final TextView
            titleText,
            warningText,
            sizeText,
            statusText;

    private TextView
            etaText;

    private final ViewGroup detailLayout;

    public SlidingButtonView
            slidingButton;

    private final ImageView
            playButton;

    public CustomSwitch
            toggleSwitch;

    public TextView
            stateText,
            seedText,
            ratioText;

    public ImageView
            statusImage;

    /**
     * Latest icon update waiting for the thumbnail view to attach; a newer onDataLoaded replaces
     * it.
     */
    private Runnable
            pendingTask;

    public CompactTorrentViewHolder(@NonNull View dataBinding, @Nullable LongEventListener listener) {
        super(true, dataBinding);

        rootLayout = dataBinding.findViewById(ResourceIds.mainTorrentLayout);
        contentLayout = dataBinding.findViewById(ResourceIds.contentLayout);
        // Row width is the cached width less 30 dp, and the 15 dp side margins take up exactly
        // that difference. For example, if dpToPx gives 90 for 30 and 45 for 15, a cached width of
        // 1080 yields 990 plus 45 on each side.
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(ThemeColors.cachedWidth - ThemeColors.dpToPx(BaseApplication.getInstance().mainActivity , 30.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams.topMargin = ThemeColors.dpToPx(BaseApplication.getInstance().mainActivity, 10.0F);
        rootParams.bottomMargin = ThemeColors.dpToPx(BaseApplication.getInstance().mainActivity, 10.0F);
        rootParams.leftMargin = ThemeColors.dpToPx(BaseApplication.getInstance().mainActivity, 15.0F);
        rootParams.rightMargin = rootParams.leftMargin;
        contentLayout.setLayoutParams(rootParams);

        slidingButton = dataBinding.findViewById(ResourceIds.slidebtn);
        playButton = dataBinding.findViewById(ResourceIds.albumRight);

        titleText  = dataBinding.findViewById(ResourceIds.artist);
        sizeText  = dataBinding.findViewById(ResourceIds.size);
        statusImage = dataBinding.findViewById(ResourceIds.active1);
        ratioText = dataBinding.findViewById(ResourceIds.albumLeftText);

        seedText = dataBinding.findViewById(ResourceIds.albumRightText);
        toggleSwitch = dataBinding.findViewById(ResourceIds.switchBox);
        stateText = dataBinding.findViewById(ResourceIds.addedText);
        warningText = dataBinding.findViewById(ResourceIds.btn);
        detailLayout = dataBinding.findViewById(ResourceIds.detailLayout);
        statusText = dataBinding.findViewById(ResourceIds.warning);
        etaText = dataBinding.findViewById(ResourceIds.btnText1);

        playButton.setOnClickListener(this::onOpenClick);

        this.callback = listener;
    }

    /**
     * Static bridge to the private updateIcon for callers outside this class.
     */
    public static void applyIconUpdate(CompactTorrentViewHolder viewHolder, long id, int fileCount, String path, long albumId) {
        viewHolder.updateIcon(
                id, fileCount, path, albumId
        );
    }

    /**
     * Static bridge to dispatchCallback; ReleaseCallbackTask calls it when the activity runs the
     * task.
     */
    public static void releaseCallback(CompactTorrentViewHolder viewHolder) {
        viewHolder.dispatchCallback();
    }

    private void dispatchCallback() {
        if (callback != null && torrentId != 0L) {
            callback.onLoadTorrent(torrentId);
        }
    }

    /**
     * Results for an id that is no longer bound are ignored. fileCount above 1 picks the
     * thumbnailMulti placeholder. Order: file at path, then album art for a nonzero albumId, else
     * the placeholder.
     */
    private void updateIcon(long id, int fileCount, String path, long albumId) {
        if (getBoundItemId() != id) return;

        int defaultIcon = ResourceIds2.thumbnailSingle;

        if (fileCount > 1) {
            defaultIcon = ResourceIds2.thumbnailMulti;
        }

        if (FileUtils.fileExists(path)) {
            MediaUtils.loadStringImage(playButton.getContext(), playButton, path, defaultIcon);
        } else if (albumId != 0) {
            MediaUtils.loadAlbumArtWithPlaceholder(playButton.getContext(), playButton, albumId, defaultIcon);
        } else {
            playButton.setImageResource(defaultIcon);
        }
    }

    /**
     * Binds torrent metadata to the views in this holder.
     */
    @MainThread
    private void bindTorrent(@Nullable TorrentEntity torrent) {
        // Cleared first, so a null bind, an unmounted volume or a torrent with an error never
        // keeps an auto-open left from an earlier bind of this recycled row.
        autoOpen = false;

        if (torrent == null) {
            torrentId = 0L;
            lastName  = null;
            return;
        }
        torrentId = torrent.getId();

        TorrentSelector selector = TorrentSelector.getInstance();
        // The row is activated only when a selector exists, supports a file list and has this
        // torrent chosen.
        boolean isSelected = selector != null
                && selector.isFileListSupported()
                && selector.getTorrentId() == torrentId;

        itemView.setActivated(isSelected);

        boolean isDarkTheme =  ThemeColors.isDarkTheme(statusImage.getContext());
        warningText.setBackgroundResource(
                isDarkTheme ? ResourceIds2.warningBackgroundDark : ResourceIds2.warningBackgroundLight
        );

        warningText.setTextColor(
                ThemeColors.getColorById(warningText.getContext(), isDarkTheme ? ColorIds.warningTextDark : ColorIds.warningTextLight)
        );

        ThemeColors.setHintTextColors(statusImage.getContext(), titleText);
        ThemeColors.setLinkTextColors(statusImage.getContext(), sizeText, etaText);

        // Brings the service in line with SelectionStore. A listed but paused torrent is resumed,
        // and an active torrent missing from the list is paused, each with a matching switch and
        // label. The store keeps ids as strings, so the long id is converted before the lookup.
        if (SelectionStore.getInstance().getIds().contains(String.valueOf(torrent.getId())) && torrent.isPaused()) {
            CoreServiceHandle.instance.resumeTorrent(torrent.getId());
            toggleSwitch.setChecked(true);

            ThemeHelper.applyTextColor(context, stateText);

            stateText.setText(
                    context.getString(AppResourceIds.stateActive)
            );
        } else if (!SelectionStore.getInstance().getIds().contains(String.valueOf(torrent.getId())) && !torrent.isPaused()) {

            toggleSwitch.setChecked(false);
            CoreServiceHandle.instance.pauseTorrent(torrent.getId());

            ThemeColors.setHintTextColors(statusImage.getContext(), stateText);

            stateText.setText(
                    context.getString(AppResourceIds.statePaused)
            );
        } else {
            // The torrent already matches the store, so only the label and the switch follow its
            // own paused state.
            if (torrent.isPaused()) {
                // Paused label uses the hint text color.
                ThemeColors.setHintTextColors(statusImage.getContext(), stateText);
            } else {
                // Active label uses the default text color.
                ThemeHelper.applyTextColor(context, stateText);
            }

            stateText.setText(
                    context.getString(
                            torrent.isPaused() ?
                                    AppResourceIds.statePaused : AppResourceIds.stateActive
                    )
            );

            toggleSwitch.setChecked(!torrent.isPaused());
        }

        // Compared before lastName is overwritten; the next line updates the cache even when the
        // name is unchanged.
        boolean differs = !TorrentUtils.equalsNullSafe(lastName, torrent.getName());
        String  name = (lastName = torrent.getName());

        if (differs) {
            titleText.setText(name);
        }

        // The removable volume's uuid, as in TorrentViewHolder2; an empty one (internal storage) skips the mount check.
        String downloadPath = torrent.getVolume();

        sizeText.setText(
                FileSizeFormatter.formatFileSizeShort(context, torrent.getSize())
        );

        // A set path on storage that is not mounted.
        if (!downloadPath.isEmpty() && !StorageLocations.isUuidMounted(downloadPath)) {

            // Force invisible.
            detailLayout.setVisibility(View.INVISIBLE);

            // Set warning text and set row visibility.
            warningText.setText(
                    AppResourceIds.warningLabel
            );

            // With the volume unmounted, the row shows the generic warning label and the
            // storage-unavailable status, while the details stay invisible but keep their space.
            warningText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);

            statusText.setText(
                    AppResourceIds.storageUnavailable
            );
        } else {
            // Only kind 0 shows the detail layout; other kinds hide it with INVISIBLE, so the row
            // height stays the same.
            boolean isContainer
                    = torrent.getKind() == 0;
            detailLayout.setVisibility(
                isContainer ? View.VISIBLE : View.INVISIBLE
            );

            boolean hasIssues = !torrent.errorMessage().isEmpty();
            if (hasIssues) {

                // The label follows the isPaused flag from updateState, not the torrent's own
                // state.
                warningText.setText(
                        isPaused ?
                                AppResourceIds.warningLabelPaused : AppResourceIds.warningLabel
                );

                warningText.setVisibility(View.VISIBLE);
            } else {
                warningText.setVisibility(View.INVISIBLE);
                // Auto-open only applies outside select mode.
                if (!selectMode) {
                    if (callback != null && !torrent.isRemoved()) {
                        // A nonzero media id enables auto-open; for example, an id of 0 leaves
                        // autoOpen false, so a thumbnail tap outside select mode does nothing.
                        long priority = torrent.getMediaId();

                        boolean autoPlay = priority != 0;
                        autoOpen = autoPlay;
                    }
                }
            }

            statusText.setVisibility(View.INVISIBLE);
        }

        // Started on every non-null bind, including when the volume is unmounted, so each rebind
        // starts another task.
        new TorrentFileProgressTask(this, torrent).execute();
    }

    /**
     * In select mode the tap acts as a row tap. Otherwise the listener is reached only if the last
     * bind set autoOpen and the main activity exists, and runWhenReady decides when.
     */
    private void onOpenClick(View view) {
        if (selectMode) {
            itemView.performClick();
        } else {
            MainActivity main = BaseApplication.getInstance().mainActivity;
            if (main != null) {
                if (autoOpen) main.runWhenReady(new ReleaseCallbackTask(this), false);
            }
        }
    }

    @MainThread
    @Override
    protected void onBind(@Nullable MediaSection item) {
        // Unchecked cast: items bound here must be TorrentEntity or null, or a ClassCastException
        // is thrown.
        TorrentEntity torrent = (TorrentEntity) item;
        bindTorrent(torrent);

        // The marker shows only in select mode, and the switch below hides in that same case, so
        // the two never appear together.
        statusImage.setVisibility(selectMode ? View.VISIBLE : View.GONE);

        boolean isDarkTheme =  ThemeColors.isDarkTheme(statusImage.getContext());

        statusImage.setImageResource(
                isPinned ? ResourceIds2.selectedIcon : (
                        isDarkTheme ? ResourceIds2.unselectedIconDark : ResourceIds2.unselectedIconLight
                )
        );

        toggleSwitch.setVisibility(
                selectMode ? View.GONE : View.VISIBLE
        );

        toggleSwitch.setOpenColor(ThemeColors.getColorById(statusImage.getContext(),
                isDarkTheme ? ColorIds.switchOpenDark : ColorIds.switchOpenLight));
    }

    @MainThread
    @Override
    public void onDataLoaded(long id, long albumId, String path, int fileCount) {
        // Results for an id that is no longer bound are dropped, as are calls made before the
        // thumbnail view exists.
        if (getBoundItemId() == id && playButton != null) {
            Runnable task = new CompactIconUpdateRunnable(this, id, fileCount, path, albumId);

            // Until the view is attached, the update waits in pendingTask for runPendingTask.
            if (playButton.isAttachedToWindow()) {
                task.run();
            } else {
                pendingTask = task;
            }
        }
    }

    @MainThread
    public void updateState(long id, boolean isPaused, boolean selectMode, boolean isPinned) {
        // Compared before the fields are overwritten. A rebind happens when setItemId returns
        // false or any flag changed; for example, the same id with selectMode switching from false
        // to true rebinds, so the marker appears and the switch hides.
        boolean isStateUnchanged = selectMode == this.selectMode && isPaused == this.isPaused && isPinned == this.isPinned;

        this.isPaused = isPaused;
        this.isPinned = isPinned;
        this.selectMode = selectMode;

        if (!setItemId(id) || !isStateUnchanged) onBind(getItem());
    }

    @MainThread
    public void runPendingTask() {
        if (pendingTask != null) {
            Runnable task = pendingTask;
            // Cleared before running, so the same task never runs twice and a new pendingTask set
            // during the run is kept.
            pendingTask = null;
            task.run();
        }
    }
}
