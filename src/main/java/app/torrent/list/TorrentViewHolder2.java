/*
 * Binds one torrent row in a list. bindTorrent, reached through onBind, fills the name, progress,
 * stats, speed and ETA and picks theme-specific icons and colours. It switches between a
 * missing-storage error layout, a pending layout and a detailed layout filled by bindDetails.
 * Selection, queue and star flags come only from setSelectionState, which stores them and may
 * rebind. When onDataLoaded reports data for the bound id, the thumbnail is applied at once or
 * parked in pendingUpdate until runPendingUpdate. The toggle path pauses or resumes the torrent
 * through CoreServiceHandle, depending on the seeding state seen by the last bind.
 */
package app.torrent.list;

import android.content.Context;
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
import com.brinodex.app.view.SlidingButtonView;

import app.ads.request.FileUtils;
import app.ads.request.StorageLocations;

import app.base.AppResourceIds;
import app.base.BaseApplication;
import app.base.ColorIds;
import app.base.ResourceIds;
import app.base.StringIds;
import app.base.TorrentSelector;

import app.media.MediaUtils;

import app.media2.MediaSection;
import app.media2.TorrentEntity;
import app.media2.TorrentUtils;

import ui.AppUtils;
import ui.SelectionStore;

import app.torrent.task.TorrentFileProgressTask;

import app.util2.FileSizeFormatter;
import app.util2.ThemeColors;

public class TorrentViewHolder2 extends BaseItemViewHolder {
    @Nullable
    private final LongEventListener listener;
    /**
     * Set from setSelectionState's seed argument; it only decides whether an item with an error
     * message shows the queued or the error action text.
     */
    private boolean isQueued;
    /**
     * Seeding state from the most recent bind; toggleTorrentState reads it to choose between pause
     * and resume.
     */
    private boolean isSeeding;
    private boolean isStarred;
    /**
     * 0 means nothing is bound, and notifyListener skips the listener in that case.
     */
    private long torrentId = 0;
    private final TextView actionButton;
    private final ViewGroup buttonContainer;
    private final TextView errorText;
    /**
     * Holds the item name last written to pathText, and is reset to null on an empty bind.
     */
    private String lastUrl;
    /**
     * When true, stateIcon is shown, actionIcon is hidden and row taps are passed on as item
     * clicks.
     */
    private boolean selectionMode;
    private final ProgressBar progressBar;
    public LinearLayout rootLayout;
    public ConstraintLayout contentLayout;
    public SlidingButtonView slidingButton;
    private final ImageView thumbnail;
    private final ImageView actionIcon;
    private TextView nameText;
    private final TextView pathText;
    private final TextView statusText;
    private final TextView speedText;
    private final TextView etaText;
    private final TextView percentText;
    private final ImageView stateIcon;
    public TextView flagText;
    public TextView detailText;
    public TextView warningText;
    /**
     * Thumbnail work waiting for the view to attach; a newer one replaces an older one.
     */
    private Runnable pendingUpdate;
    public ImageView badgeIcon;
    private LinearLayout infoLayout;
    /**
     * Recomputed on each bind. It is true only when there is no error message, the row is not in
     * selection mode, a listener is set, the item is not checking and its length is non-zero.
     */
    private boolean showPrompt;

    /**
     * Example: if dpToPx returns 45 for 15 dp and cachedWidth is 1080, the card is 1035 px wide
     * with a 45 px left margin, so the two together fill 1080.
     */
    public TorrentViewHolder2(@NonNull View itemView, @Nullable LongEventListener listener) {
        super(true, itemView);
        rootLayout = itemView.findViewById(AppResourceIds.frameContainer);
        contentLayout = itemView.findViewById(AppResourceIds.contentLayout);
        // Card spans the cached width minus the left margin
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((ThemeColors.cachedWidth - ThemeColors.dpToPx(BaseApplication.getInstance().mainActivity, 15.0F)), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = ThemeColors.dpToPx(BaseApplication.getInstance().mainActivity, 10.0F);
        layoutParams.bottomMargin = ThemeColors.dpToPx(BaseApplication.getInstance().mainActivity, 10.0F);
        layoutParams.leftMargin = ThemeColors.dpToPx(BaseApplication.getInstance().mainActivity, 15.0F);
        contentLayout.setLayoutParams(layoutParams);
        slidingButton = itemView.findViewById(AppResourceIds.slidingButtonView);
        thumbnail = itemView.findViewById(AppResourceIds.thumbnail);
        actionIcon = itemView.findViewById(AppResourceIds.actionIcon);
        nameText = itemView.findViewById(AppResourceIds.itemText);
        pathText = itemView.findViewById(AppResourceIds.pathText);
        statusText = itemView.findViewById(AppResourceIds.statsText);
        speedText = itemView.findViewById(AppResourceIds.speedText);
        etaText = itemView.findViewById(AppResourceIds.etaText);
        progressBar = itemView.findViewById(AppResourceIds.progressBar);
        stateIcon = itemView.findViewById(AppResourceIds.stateIcon);
        flagText = itemView.findViewById(AppResourceIds.flagText);
        detailText = itemView.findViewById(AppResourceIds.detailText);
        percentText = itemView.findViewById(AppResourceIds.percentText);
        warningText = itemView.findViewById(AppResourceIds.warningText);
        actionButton = itemView.findViewById(AppResourceIds.actionButton);
        buttonContainer = itemView.findViewById(AppResourceIds.buttonContainer);
        errorText = itemView.findViewById(AppResourceIds.errorText);
        badgeIcon = itemView.findViewById(AppResourceIds.badgeIcon);
        infoLayout = itemView.findViewById(AppResourceIds.infoLayout);
        thumbnail.setOnClickListener(new ActionClickListener(this));
        actionIcon.setOnClickListener(new ToggleStateClickListener(this));
        this.listener = listener;
    }

    @MainThread
    private void bindTorrent(@Nullable TorrentEntity item) {
        // Cleared first so that a true value left by the previous item cannot survive this bind.
        showPrompt = false;

        // Reset item state if null
        if (item == null) {
            // The views keep whatever the previous item put in them; clearing lastUrl makes the
            // next item's name always get written to pathText.
            torrentId = 0;
            lastUrl = null;
            return;
        }

        torrentId = item.getId();
        TorrentSelector instance = TorrentSelector.getInstance();
        // The row is marked activated only when a TorrentSelector exists, supports file lists and
        // currently tracks this same torrent id.
        boolean active = instance != null && instance.isFileListSupported() && instance.getTorrentId() == torrentId;
        itemView.setActivated(active);
        stateIcon.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        boolean isDarkTheme = ThemeColors.isDarkTheme(stateIcon.getContext());
        final ImageView imageView = stateIcon;
        // A starred row shows the checked icon in either theme; otherwise the unchecked icon
        // matches the theme.
        int checkedState = isStarred ? ResourceIds.checkedIcon : isDarkTheme ? ResourceIds.uncheckedIconDark : ResourceIds.uncheckedIconLight;

        imageView.setImageResource(checkedState);
        actionIcon.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        int progress = item.getPercent();
        boolean isSeedingMode = isSeeding = item.isSeeding();

        if (isSeedingMode) {
            warningText.setVisibility(View.VISIBLE);
            warningText.setText(StringIds.seedingStatus);
            actionIcon.setImageResource(isDarkTheme ? ResourceIds.pauseIconDark : ResourceIds.pauseIconLight);
        } else {
            warningText.setVisibility(View.GONE);
            actionIcon.setImageResource(isDarkTheme ? ResourceIds.playIconDark : ResourceIds.playIconLight);
        }

        // This runs after the seeding branch, so an item at 100 percent that is not yet complete
        // shows the finishing text even while seeding.
        if (progress == 100 && !item.isComplete()) {
            warningText.setVisibility(View.VISIBLE);
            warningText.setText(StringIds.finishingStatus);
        }

        // pathText is rewritten only when the name differs from the one last written; the
        // comparison handles null names.
        boolean nameChanged = !TorrentUtils.equalsNullSafe(lastUrl, item.getName());
        String name = lastUrl = item.getName();
        if (nameChanged) {
            pathText.setText(name);
        }

        actionButton.setBackgroundResource(isDarkTheme ? ResourceIds.buttonBgDark : ResourceIds.buttonBgLight);
        actionButton.setTextColor(ThemeColors.getColorById(actionButton.getContext(), isDarkTheme ? ColorIds.colorAccent : ColorIds.colorSecondary));
        ThemeColors.setHintTextColors(stateIcon.getContext(), pathText, warningText);
        final Context ctx2 = stateIcon.getContext();

        ThemeColors.setLinkTextColors(ctx2,
                statusText, etaText, speedText, percentText, nameText);
        progressBar.setProgressDrawable(ContextCompat.getDrawable(progressBar.getContext(), isDarkTheme ? ResourceIds.progressDark : ResourceIds.progressLight));
        progressBar.setProgress(progress);
        percentText.setText(progress + "%");

        // Every bind of a complete item at 100 percent calls stopTorrent, which only signals
        // TorrentSelector.
        if (progress == 100 && item.isComplete()) {
            stopTorrent();
        }

        String deviceUuid = item.getVolume();
        statusText.setText("");
        statusText.setVisibility(View.VISIBLE);

        // An empty volume id skips the mount check. A non-empty volume that is not mounted
        // replaces progress and stats with the storage-missing error and the action button.
        if (!deviceUuid.isEmpty() && !StorageLocations.isUuidMounted(deviceUuid)) {
            buttonContainer.setVisibility(View.INVISIBLE);
            actionButton.setText(StringIds.errorAction);
            actionButton.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(StringIds.storageMissingMessage);
            percentText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
        } else {
            // Pending means the first constant of the status enum. Pending rows show the button
            // container and hide progress, stats, speed, ETA and info, while other rows are filled
            // by bindDetails.
            boolean isPending = item.getStatus().ordinal() == 0;
            buttonContainer.setVisibility(isPending ? View.VISIBLE : View.INVISIBLE);
            if (!isPending) {
                bindDetails(item);
            }

            if (!item.errorMessage().isEmpty()) {
                // With an error message, the button shows the queued action when the last
                // setSelectionState passed seed as true, and the error action otherwise.
                actionButton.setText(isQueued ? StringIds.queuedAction : StringIds.errorAction);
                actionButton.setVisibility(View.VISIBLE);
            } else {
                actionButton.setVisibility(View.INVISIBLE);

                if (!selectionMode && listener != null && !item.isChecking()) {
                    showPrompt = item.getLength() != 0;
                }
            }

            if (isPending) {
                speedText.setVisibility(View.GONE);
                etaText.setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the error text's layout space in the normal
            // layouts.
            errorText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(isPending ? View.GONE : View.VISIBLE);
            percentText.setVisibility(isPending ? View.GONE : View.VISIBLE);
            statusText.setVisibility(isPending ? View.GONE : View.VISIBLE);

            if (isPending) {
                infoLayout.setVisibility(View.GONE);
            }
        }

        // Completion overrides both branches above and hides the progress bar, percent and info.
        if (item.isComplete()) {
            percentText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
        }

        // A new TorrentFileProgressTask starts on every non-null bind, including rebinds of the
        // same item.
        new TorrentFileProgressTask(this, item).execute(new Void[0]);
    }

    /**
     * Does nothing without a listener or while torrentId holds 0, the unbound value.
     */
    private void notifyListener() {
        if (listener != null && torrentId != 0) {
            listener.onLoadTorrent(torrentId);
        }
    }

    // Static bridges for ActionClickListener, ToggleStateClickListener and ReleaseRunnable.
    static void handleItemClick(TorrentViewHolder2 holder, View v) { holder.onRowClicked(v); }
    static void handleToggleClick(TorrentViewHolder2 holder, View v) { holder.onToggleClick(v); }
    static void flushPendingNotify(TorrentViewHolder2 holder) { holder.notifyListener(); }

    private void onToggleClick(View v) {
        toggleTorrentState();
    }

    /**
     * In selection mode the tap is passed on to itemView's own click handling. Otherwise
     * ReleaseRunnable is queued on MainActivity only if the activity exists and the last bind set
     * showPrompt.
     */
    private void onRowClicked(View v) {
        if (selectionMode) {
            itemView.performClick();
        } else {
            final MainActivity mainActivity = BaseApplication.getInstance().mainActivity;
            if (mainActivity != null && showPrompt) {
                mainActivity.runWhenReady(new ReleaseRunnable(this), false);
            }
        }
    }

    /**
     * Fills the details for a non-pending item. statusText shows the position against the size in
     * short form; speed, ETA, info and the action icon are set only while the item is incomplete.
     */
    private void bindDetails(@NonNull TorrentEntity item) {
        statusText.setText(context.getString(StringIds.sizeProgressFormat, FileSizeFormatter.formatFileSizeShort(context, item.getPosition()), FileSizeFormatter.formatFileSizeShort(context, item.getSize())));
        infoLayout.setVisibility(View.VISIBLE);
        boolean isDarkTheme = ThemeColors.isDarkTheme(stateIcon.getContext());

        if (!item.isComplete()) {
            int buttonIcon;

            // Seeding rows get the pause icon and no speed, ETA or info.
            if ((isSeeding = item.isSeeding())) {
                buttonIcon = isDarkTheme ? ResourceIds.pauseIconDark : ResourceIds.pauseIconLight;
                speedText.setVisibility(View.GONE);
                etaText.setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
            } else {
                buttonIcon = isDarkTheme ? ResourceIds.playIconDark : ResourceIds.playIconLight;
                int eta = item.getEta();

                // An ETA of -1 hides speed, ETA and info. Any other value shows speed and ETA
                // unless the item is at 100 percent.
                if (eta != -1) {
                    int percent = item.getPercent();

                    if (percent == 100) {
                        speedText.setVisibility(View.GONE);
                        etaText.setVisibility(View.GONE);
                    } else {
                        speedText.setVisibility(View.VISIBLE);
                        etaText.setVisibility(View.VISIBLE);
                    }

                    speedText.setText('(' + FileSizeFormatter.formatFileSize(context, item.getDownloadRate()) + ')');
                    etaText.setText(FileSizeFormatter.formatElapsed(context, eta));

                    // Info shows only for a rate of at most 100, a true checkDailyPrompt for this
                    // id and time, and a percent below 100. Example: rate 80 at 40 percent with
                    // the check true gives VISIBLE; rate 150 gives GONE.
                    if (item.getDownloadRate() <= 100) {
                        long currentTime = System.currentTimeMillis();
                        infoLayout.setVisibility(AppUtils.checkDailyPrompt(item.getId(), currentTime) ? ((percent == 100) ? View.GONE : View.VISIBLE) : View.GONE);
                    } else {
                        infoLayout.setVisibility(View.GONE);
                    }
                } else {
                    speedText.setVisibility(View.GONE);
                    etaText.setVisibility(View.GONE);
                    infoLayout.setVisibility(View.GONE);
                }
            }

            actionIcon.setImageResource(buttonIcon);
        }
    }

    /**
     * The three flags are stored before any rebind so that bindTorrent sees them. changed is true
     * when all three already match; the item is rebound when setItemId returns false or any flag
     * differs. Example: same id, setItemId true and selection switching on give changed false and
     * a rebind.
     */
    @MainThread
    public void setSelectionState(long id, boolean seed, boolean selection, boolean starred) {
        boolean changed = selection == selectionMode && seed == isQueued && starred == isStarred;
        isQueued = seed;
        isStarred = starred;
        selectionMode = selection;

        if (!setItemId(id) || !changed) {
            onBind(getItem());
        }
    }

    /**
     * Items must be TorrentEntity or null. A null item takes bindTorrent's reset path, and any
     * other type fails the cast.
     */
    @MainThread
    @Override
    protected void onBind(@Nullable MediaSection item) {
        bindTorrent((TorrentEntity) item);
    }

    /**
     * Ignored unless the holder is still bound to id. When the thumbnail is attached the image is
     * applied now; otherwise the work waits in pendingUpdate, replacing any earlier wait, until
     * runPendingUpdate.
     */
    @MainThread
    @Override
    public void onDataLoaded(long id, long albumId, String path, int fileCount) {
        if (getBoundItemId() == id) {
            if (thumbnail != null) {
                Runnable runnable = () -> applyThumbnail(id, fileCount, path, albumId);

                // Defer until the thumbnail view is attached
                if (thumbnail.isAttachedToWindow()) {
                    runnable.run();
                } else {
                    pendingUpdate = runnable;
                }
            }
        }
    }

    /**
     * The field is cleared before running so that a deferred update runs at most once; nothing
     * happens when none is waiting.
     */
    @MainThread
    public void runPendingUpdate() {
        Runnable runnable = pendingUpdate;

        if (runnable != null) {
            pendingUpdate = null;
            runnable.run();
        }
    }

    /**
     * The bound id is checked again because a deferred call may run after the holder was rebound.
     * The fallback icon is multi-file above one file and single-file for one or none. An existing
     * file path wins, then album art when albumId is non-zero, else the icon alone.
     */
    private void applyThumbnail(long id, int fileCount, String path, long albumId) {
        if (getBoundItemId() == id) {
            int resId = ResourceIds.singleFileIcon;

            if (fileCount > 1) {
                resId = ResourceIds.multiFileIcon;
            }

            if (FileUtils.fileExists(path)) {
                MediaUtils.loadStringImage(thumbnail.getContext(), thumbnail, path, resId);
            } else if (albumId != 0) {
                MediaUtils.loadAlbumArtWithPlaceholder(thumbnail.getContext(), thumbnail, albumId, resId);
            } else {
                thumbnail.setImageResource(resId);
            }
        }
    }

    /**
     * Clears SelectionStore's changed flag before sending the command. Afterwards it notifies
     * TorrentSelector about this torrent only while mainActivity is set.
     */
    private void toggleTorrentState() {
        SelectionStore.getInstance().changed = false;
        CoreServiceHandle client = CoreServiceHandle.instance;

        // isSeeding is whatever the last bind saw: true sends pause, false sends resume.
        if (isSeeding) {
            client.pauseTorrent(torrentId);
        } else {
            client.resumeTorrent(torrentId);
        }

        TorrentSelector selector = BaseApplication.getInstance().mainActivity == null ? null : TorrentSelector.getInstance();
        if (selector != null) selector.notifyTorrentUpdated(torrentId);
    }

    /**
     * Sends no command to the service; it only asks TorrentSelector to refresh ids, and does
     * nothing while mainActivity or the selector is null.
     */
    public void stopTorrent() {
        TorrentSelector selector = BaseApplication.getInstance().mainActivity == null ? null : TorrentSelector.getInstance();
        if (selector != null) selector.notifyIdsChanged();
    }
}
