/*
 * Binds one torrent into a full list row: title, state label, pause or resume icon, progress bar
 * and percent, downloaded-of-total text, ETA, storage warning and thumbnail. updateState stores
 * the select-mode, paused and locked flags and rebinds through onBind into bindTorrent, which also
 * calls bindDetails for incomplete torrents not of kind 0. For complete torrents, bindTorrent
 * pauses or resumes through CoreServiceHandle to match SelectionStore, and it tells the selector
 * once a torrent is complete at 100 percent. toggleTorrent pauses or resumes based on isSeeding
 * from the last bind. Thumbnail updates are applied at once or held in pendingTask until
 * runPendingTask.
 */
package app.torrent.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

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

import ui.AppUtils;
import ui.SelectionStore;

public class TorrentViewHolder extends BaseItemViewHolder {

    /**
     * selectMode, isPaused and isLocked come from updateState, and isSeeding comes from
     * bindTorrent and bindDetails. bindTorrent reads them, so they must be set before onBind runs.
     */
    private boolean isSeeding, isLocked, selectMode, isPaused;

    /**
     * When null, auto-open is off, because bindTorrent then never sets autoOpenPending.
     */
    @Nullable private final LongEventListener callback;

    /**
     * Id of the bound torrent, or 0 when none is bound; toggleTorrent and dispatchCallback act on
     * it.
     */
    private long torrentId = 0L;

    /**
     * Reset at the start of each bind. It is set only for an error-free torrent that is not
     * removed and has a nonzero media id, outside select mode, with a listener.
     */
    private boolean autoOpenPending;

    /**
     * Title last written to titleText; the title view is updated only when the name changes.
     */
    private String lastName;

    // Root layout.
    public LinearLayout rootLayout;

    // Content Layout.
    public ConstraintLayout contentLayout;

    // Select
    public ImageView icon;

    // Progress.
    private LinearLayout progressRow;

    private final TextView
            titleText,
            percentText,
            warningText,
            infoText,
            sizeText,
            speedText,
            statusText;

    private TextView
            etaText;

    private final ViewGroup
            detailLayout;

    private final ProgressBar
            progressBar;

    public SlidingButtonView
            slidingButton;

    private final ImageView
            stateIcon,
            playButton,
            statusImage;

    public CustomSwitch
            toggleSwitch;

    public TextView
            stateText,
            seedText,
            ratioText;

    /**
     * Holds the latest icon update until the thumbnail is attached; a later onDataLoaded
     * overwrites it.
     */
    private Runnable
            pendingTask;

    public TorrentViewHolder(@NonNull View dataBinding, @Nullable LongEventListener listener) {
        super(true, dataBinding);
        rootLayout = dataBinding.findViewById(ResourceIds.mainTorrentLayout);
        contentLayout = dataBinding.findViewById(ResourceIds.contentLayout);
        // Row width is the cached width less 30 dp, and the 15 dp side margins fill that
        // difference; for example, if dpToPx gives 90 for 30 and 45 for 15, a cached width of 1080
        // yields 990 plus 45 per side.
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(ThemeColors.cachedWidth - ThemeColors.dpToPx(BaseApplication.getInstance().mainActivity , 30.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams.topMargin = ThemeColors.dpToPx(BaseApplication.getInstance().mainActivity, 10.0F);
        rootParams.bottomMargin = ThemeColors.dpToPx(BaseApplication.getInstance().mainActivity, 10.0F);
        rootParams.leftMargin = ThemeColors.dpToPx(BaseApplication.getInstance().mainActivity, 15.0F);
        rootParams.rightMargin = rootParams.leftMargin;
        contentLayout.setLayoutParams(rootParams);
        icon = dataBinding.findViewById(ResourceIds.select);
        progressRow = dataBinding.findViewById(ResourceIds.progressRow);

        percentText = dataBinding.findViewById(ResourceIds.percent);
        slidingButton = dataBinding.findViewById(ResourceIds.slidebtn);
        playButton = dataBinding.findViewById(ResourceIds.albumRight);

        stateIcon = dataBinding.findViewById(ResourceIds.status);
        titleText = dataBinding.findViewById(ResourceIds.artist);
        infoText  = dataBinding.findViewById(ResourceIds.size);
        sizeText  = dataBinding.findViewById(ResourceIds.transferredSize);
        speedText = dataBinding.findViewById(ResourceIds.duration);
        progressBar = dataBinding.findViewById(ResourceIds.progress);
        etaText = dataBinding.findViewById(ResourceIds.btnText1);
        statusImage = dataBinding.findViewById(ResourceIds.active1);
        ratioText = dataBinding.findViewById(ResourceIds.albumLeftText);

        seedText = dataBinding.findViewById(ResourceIds.albumRightText);
        toggleSwitch = dataBinding.findViewById(ResourceIds.switchBox);
        stateText = dataBinding.findViewById(ResourceIds.addedText);
        warningText = dataBinding.findViewById(ResourceIds.btn);
        detailLayout = dataBinding.findViewById(ResourceIds.detailLayout);
        statusText = dataBinding.findViewById(ResourceIds.warning);

        playButton.setOnClickListener(new FileClickListener(this));
        stateIcon.setOnClickListener(new ToggleTorrentClickListener(this));

        this.callback = listener;
    }

    private void onActionClick(View view) {
        toggleTorrent();
    }

    /**
     * Static bridge to the private onActionClick, which toggles the pause state; the view argument
     * is not used.
     */
    public static void handleActionClick(TorrentViewHolder torrentViewHolder, View view) {
        torrentViewHolder.onActionClick(
                view
        );
    }

    /**
     * In select mode a thumbnail tap acts as a row tap. Otherwise FileUpdateRunnable goes to
     * runWhenReady only when the last bind set autoOpenPending and the main activity exists.
     */
    private void onOpenClick(View view) {
        if (selectMode) {
            itemView.performClick();
        } else {
            MainActivity main = BaseApplication.getInstance().mainActivity;
            if (main != null) {
                if (autoOpenPending)
                    main.runWhenReady(new FileUpdateRunnable(this), false);
            }
        }
    }

    /**
     * Static bridge to the private onOpenClick.
     */
    public static void handleOpenClick(TorrentViewHolder torrentViewHolder, View view) {
        torrentViewHolder.onOpenClick(
                view
        );
    }

    /**
     * Results for an id that is no longer bound are ignored, since holders are recycled. A
     * fileCount above 1 picks the thumbnailMulti placeholder. The order is: existing file at path,
     * then album art when albumId is nonzero, else the placeholder.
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
     * Static bridge to the private updateIcon for callers outside this class.
     */
    public static void applyIconUpdate(TorrentViewHolder holder, long id, int fileCount, String path, long albumId) {
        holder.updateIcon(id, fileCount, path, albumId);
    }

    /**
     * Skips the notify when there is no main activity, even if a selector instance exists.
     */
    public void notifyServiceChanged() {
        TorrentSelector selector = BaseApplication.getInstance().mainActivity == null
                ? null : TorrentSelector.getInstance();

        if (selector != null) selector.notifyIdsChanged();
    }

    /**
     * Nothing is sent without a listener, or while torrentId is 0, which a null bind sets.
     */
    private void dispatchCallback() {
        if (callback != null && torrentId != 0L) {
            callback.onLoadTorrent(torrentId);
        }
    }

    /**
     * Static bridge to dispatchCallback.
     */
    public static void releaseCallback(TorrentViewHolder holder) {
        holder.dispatchCallback();
    }

    /**
     * Binds torrent metadata to the views in this holder.
     */
    private void bindTorrent(@Nullable TorrentEntity torrent) {
        // Cleared before anything else, so no path through this bind inherits auto-open from the
        // row's previous torrent.
        autoOpenPending = false;

        if (torrent == null) {
            torrentId = 0L;
            lastName  = null;
            return;
        }
        torrentId = torrent.getId();

        TorrentSelector selector = TorrentSelector.getInstance();
        // Activated only when a selector exists, supports a file list and has this torrent chosen.
        boolean isSelected = selector != null
                && selector.isFileListSupported()
                && selector.getTorrentId() == torrentId;

        boolean isDarkTheme =  ThemeColors.isDarkTheme(statusImage.getContext());
        warningText.setBackgroundResource(
                isDarkTheme ? ResourceIds2.warningBackgroundDark : ResourceIds2.warningBackgroundLight
        );

        warningText.setTextColor(
                ThemeColors.getColorById(warningText.getContext(), isDarkTheme ? ColorIds.warningTextDark : ColorIds.warningTextLight)
        );

        ThemeColors.setHintTextColors(statusImage.getContext(), titleText);
        ThemeColors.setLinkTextColors(statusImage.getContext(), infoText, speedText, sizeText, percentText, etaText);

        toggleSwitch.setOpenColor(ThemeColors.getHighlightColor(statusImage.getContext()));
        // The switch appears only for complete torrents outside select mode; incomplete ones use
        // the state icon instead.
        toggleSwitch.setVisibility(
                selectMode || !torrent.isComplete() ? View.GONE : View.VISIBLE
        );

        itemView.setActivated(isSelected);

        int progressVal = torrent.getPercent();

        // For complete torrents only, the service is brought in line with SelectionStore: listed
        // and paused means resume, and unlisted and active means pause. The store keeps ids as
        // strings, so the long id is converted for the lookup.
        if (torrent.isComplete() && SelectionStore.getInstance().getIds().contains(String.valueOf(torrent.getId())) && torrent.isPaused()) {
            CoreServiceHandle.instance.resumeTorrent(torrent.getId());
            toggleSwitch.setChecked(true);

            stateText.setVisibility(View.VISIBLE); stateText.setText(
                    context.getString(AppResourceIds.stateActive)
            );

            ThemeHelper.applyTextColor(context, stateText);
        } else if (torrent.isComplete() && !SelectionStore.getInstance().getIds().contains(String.valueOf(torrent.getId())) && !torrent.isPaused()) {

            toggleSwitch.setChecked(false);
            CoreServiceHandle.instance.pauseTorrent(torrent.getId());

            stateText.setVisibility(View.VISIBLE); stateText.setText(context.getString(AppResourceIds.statePaused));
            ThemeColors.setHintTextColors(statusImage.getContext(), stateText);
        } else {
            // Incomplete torrents, and complete ones already matching the store, show the
            // torrent's own state; the block further down then overrides this label for incomplete
            // torrents.
            if (torrent.isPaused()) {
                // Paused label uses the hint text color.
                ThemeColors.setHintTextColors(statusImage.getContext(), stateText);
            } else {
                // Active label uses the default text color.
                ThemeHelper.applyTextColor(context, stateText);
            }

            stateText.setVisibility(View.VISIBLE); stateText.setText(context.getString(
                                    torrent.isPaused() ?
                                    AppResourceIds.statePaused : AppResourceIds.stateActive
                            )
            );

            toggleSwitch.setChecked(!torrent.isPaused());
        }

        // The selection marker shows only in select mode, and isLocked chooses the filled icon.
        statusImage.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        statusImage.setImageResource(
                isLocked ? ResourceIds2.selectedIcon : (
                        isDarkTheme ? ResourceIds2.unselectedIconDark : ResourceIds2.unselectedIconLight
                )
        );

        // The state icon shows only for incomplete torrents outside select mode; the percent shows
        // only for incomplete ones.
        stateIcon.setVisibility(selectMode || torrent.isComplete() ? View.GONE : View.VISIBLE);
        percentText.setVisibility(torrent.isComplete() ? View.GONE : View.VISIBLE);

        progressBar.setProgressDrawable(
                ContextCompat.getDrawable(progressBar.getContext(),
                        isDarkTheme ? ResourceIds2.progressDrawableDark : ResourceIds2.progressDrawableLight
                )
        );

        // Overrides the label set above. An incomplete torrent reads as paused in the hint color
        // and is visible only while paused, unless progress is 100. For example, a running torrent
        // at 40 percent hides the label and shows the pause icon; at 100 percent it shows the
        // completed label.
        if (!torrent.isComplete()) {

            stateText.setText(
                    context.getString(AppResourceIds.statePaused)
            );

            ThemeColors.setHintTextColors(statusImage.getContext(), stateText);

            // isSeeding mirrors the paused state, so toggleTorrent resumes when it is true and
            // pauses when it is false.
            isSeeding = torrent.isPaused();
            if (torrent.isPaused()) {
                stateText.setVisibility(View.VISIBLE);
                stateIcon.setImageResource(
                        isDarkTheme ? ResourceIds2.resumeIconDark : ResourceIds2.resumeIconLight
                );
            } else {
                stateText.setVisibility(View.INVISIBLE);
                stateIcon.setImageResource(
                        isDarkTheme ? ResourceIds2.pauseIconDark : ResourceIds2.pauseIconLight
                );
            }

            if (progressVal == 100) {
                stateText.setVisibility(View.VISIBLE);

                stateText.setText(
                        AppResourceIds.stateCompleted
                );
            }
        }

        // Computed before lastName is replaced; a null bind clears lastName, so the next bind
        // always writes the title.
        boolean differs = !TorrentUtils.equalsNullSafe(lastName, torrent.getName());
        String  name = (lastName = torrent.getName());

        if (differs) {
            titleText.setText(name);
        }

        progressBar.setProgress(progressVal);
        percentText.setText(progressVal + "%");

        // The selector hears about the change only for a torrent that is both complete and at 100
        // percent, and only while the main activity exists.
        if (progressVal == 100 && torrent.isComplete()) {
            notifyServiceChanged();
        }

        // The removable volume's uuid, as in TorrentViewHolder2; an empty one (internal storage) skips the mount check.
        String downloadPath = torrent.getVolume();

        // Complete torrents show only the total size here; incomplete torrents not of kind 0 get
        // downloaded-of-total from bindDetails.
        if (torrent.isComplete()) {
            infoText.setText(
                    FileSizeFormatter.formatFileSizeShort(context, torrent.getSize())
            );
        }

        progressBar.setVisibility(
                torrent.isComplete() ? View.GONE : View.VISIBLE
        );

        // Made visible here and hidden again only when the volume is unmounted or the torrent is
        // kind 0.
        infoText.setVisibility(View.VISIBLE);

        // A set path on storage that is not mounted.
        if (!downloadPath.isEmpty() && !StorageLocations.isUuidMounted(downloadPath)) {
            // With the volume unmounted, the detail layout and every progress view are gone; only
            // the warning label and the storage-unavailable status remain.
            detailLayout.setVisibility(View.GONE);
            // Set warning text and set row visibility.
            warningText.setText(
                    AppResourceIds.warningLabel
            );

            warningText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);

            statusText.setText(
                    AppResourceIds.storageUnavailable
            );

            percentText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            infoText.setVisibility(View.GONE);
            progressRow.setVisibility(View.GONE);
        } else {
            // Kind 0 shows the detail layout and hides the progress views; other kinds hide the
            // detail layout and show progress, percent and info.
            boolean isContainer = torrent.getKind() == 0;

            detailLayout.setVisibility(
                isContainer ? View.VISIBLE : View.GONE
            );

            // Details are bound only for incomplete torrents that are not kind 0; complete ones
            // keep the size text set above.
            if (!isContainer && !torrent.isComplete()) {
                bindDetails(torrent);
            }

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
                        long priority = torrent.getMediaId();

                        // For example, a media id of 0 leaves autoOpenPending false, so thumbnail
                        // taps outside select mode do nothing.
                        boolean autoPlay = priority != 0;
                        autoOpenPending = autoPlay;
                    }
                }
            }

            statusText.setVisibility(View.GONE);

            // Set both ways because the holder is recycled, and an earlier bind with an unmounted
            // volume may have hidden these views.
            progressBar.setVisibility(
                    isContainer ? View.GONE : View.VISIBLE
            );
            percentText.setVisibility(
                    isContainer ? View.GONE : View.VISIBLE
            );
            infoText.setVisibility(
                    isContainer ? View.GONE : View.VISIBLE
            );

            if (isContainer) {
                sizeText.setVisibility(View.GONE);
                speedText.setVisibility(View.GONE);
                progressRow.setVisibility(View.GONE);
            }
        }

        // Started on every non-null bind, whatever the storage state.
        new TorrentFileProgressTask(this, torrent).execute();

        // Runs last, so for complete torrents it overrides every visibility set above and leaves
        // infoText with the size as the only progress-area text.
        if (torrent.isComplete()) {
            percentText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            sizeText.setVisibility(View.GONE);
            speedText.setVisibility(View.GONE);
            progressRow.setVisibility(View.GONE);
        }
    }

    /**
     * Shows detailed torrent information including size and ETA.
     */
    private void bindDetails(@NonNull TorrentEntity torrent) {
        // Formats the position and the total size with the short formatter into the
        // downloaded-of-total string.
        infoText.setText(
                context.getString(AppResourceIds.downloadedOfTotal,
                        FileSizeFormatter.formatFileSizeShort(context, torrent.getPosition()),
                        FileSizeFormatter.formatFileSizeShort(context, torrent.getSize())
                )
        );

        // Made visible first; the seeding, unknown-ETA and finished cases below hide these views
        // again.
        speedText.setVisibility(View.VISIBLE);
        progressRow.setVisibility(View.VISIBLE);

        boolean isDarkTheme = ThemeColors.isDarkTheme(statusImage.getContext());

        // For deleted torrents isSeeding and the state icon keep the values bindTorrent set.
        if (!torrent.isRemoved()) {

            this.isSeeding =
                    torrent.isPaused();

            // Resume icon when paused and pause icon otherwise, each in the variant for the
            // current theme.
            int stateRes = isSeeding
                    ? (isDarkTheme ? ResourceIds2.resumeIconDark : ResourceIds2.resumeIconLight)
                    : (isDarkTheme ? ResourceIds2.pauseIconDark : ResourceIds2.pauseIconLight);

            if (isSeeding) {
                sizeText.setVisibility(View.GONE);
                speedText.setVisibility(View.GONE);
                progressRow.setVisibility(View.GONE);
            } else {
                int eta = torrent.getEta();

                // An ETA of -1 hides the size, ETA and progress row.
                if (eta != -1) {

                    long downloaded = torrent.getPosition();
                    // Uses the long formatter in parentheses, unlike the short one used in
                    // infoText.
                    String downloadedStr = "(" + FileSizeFormatter.formatFileSize(context, downloaded) + ")";

                    int tProgress = torrent.getPercent();

                    if (tProgress == 100) {
                        sizeText.setVisibility(View.GONE);
                        speedText.setVisibility(View.GONE);
                    } else {
                        sizeText.setVisibility(View.VISIBLE);
                        speedText.setVisibility(View.VISIBLE);
                    }

                    sizeText.setText(downloadedStr);

                    speedText.setText(FileSizeFormatter.formatElapsed(context, eta));

                    // The row shows only while the position is at most 100, checkDailyPrompt
                    // allows this torrent now, and progress is not 100. For example, position 50,
                    // prompt allowed and progress 30 give VISIBLE, while position 200 gives GONE.
                    if (torrent.getPosition() <= 100) {
                        boolean notAllowed = !AppUtils.checkDailyPrompt(torrent.getId(), System.currentTimeMillis());
                        progressRow.setVisibility(
                                notAllowed ? View.GONE : (tProgress == 100 ? View.GONE : View.VISIBLE)
                        );
                    } else
                        progressRow.setVisibility(View.GONE);
                } else {
                    sizeText.setVisibility(View.GONE);
                    speedText.setVisibility(View.GONE);
                    progressRow.setVisibility(View.GONE);
                }
            }

            stateIcon.setImageResource(stateRes);
        }
    }

    /**
     * Toggles torrent pause state and notifies the selector.
     */
    private void toggleTorrent() {
        SelectionStore.getInstance().changed = false;
        CoreServiceHandle service = CoreServiceHandle.instance;

        // isSeeding holds the paused state from the last bind, so a paused torrent is resumed and
        // a running one paused. The selector is then told which id changed, but only while the
        // main activity exists.
        if (isSeeding) {
            service.resumeTorrent(torrentId);
        } else {
            service.pauseTorrent(torrentId);
        }

        TorrentSelector selector = BaseApplication.getInstance().mainActivity == null
                ? null : TorrentSelector.getInstance();

        if (selector != null) selector.notifyTorrentUpdated(torrentId);
    }

    @MainThread
    @Override
    protected void onBind(@Nullable MediaSection item) {
        // Unchecked cast: items bound here must be TorrentEntity or null, or a ClassCastException
        // is thrown.
        TorrentEntity torrent = (TorrentEntity) item;
        bindTorrent(torrent);
    }

    @MainThread
    @Override
    public void onDataLoaded(long id, long albumId, String path, int fileCount) {
        // Results for another id, or calls made before the thumbnail exists, are dropped.
        if (getBoundItemId() != id || playButton == null) return;
        Runnable task = new TorrentIconUpdateRunnable(this, id, fileCount, path, albumId);
        if (playButton.isAttachedToWindow()) {
            task.run();
        } else {
            pendingTask = task;
        }
    }

    @MainThread
    public void updateState(long id, boolean isPaused, boolean selectMode, boolean isLocked) {
        // Compared before the fields change. A rebind happens when setItemId returns false or any
        // flag differs; for example, the same id with isLocked turning true rebinds so the filled
        // marker is drawn.
        boolean isStateUnchanged = selectMode == this.selectMode && isPaused == this.isPaused && isLocked == this.isLocked;

        this.isPaused = isPaused;
        this.isLocked = isLocked;
        this.selectMode = selectMode;

        if (!setItemId(id) || !isStateUnchanged) onBind(getItem());
    }

    @MainThread
    public void runPendingTask() {
        if (pendingTask != null) {
            // Cleared before running, so the task runs once and any new pendingTask set during the
            // run survives.
            Runnable task = pendingTask;
            pendingTask = null;
            task.run();
        }
    }
}
