/*
 * A scrolling panel that fills text fields with the details of the torrent TorrentSelector reports
 * as selected. It registers with the selector while attached to a window. Only onTorrentSelected
 * writes fields; the other callbacks are passed to ListenerHelper. The activity, held weakly after
 * attachActivity, also serves as the Context for formatting, so nothing is written before it is
 * attached or after detachActivity.
 */
package com.brinodex.app.torrent.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinodex.app.torrent.activity.TorrentDetailInfoActivity;

import app.base.AppResourceIds;
import app.base.LayoutIds;
import app.base.ListenerHelper;
import app.base.ResourceIds;
import app.base.TorrentSelector;
import app.base.ViewIds;

import app.media2.FileEntry;
import app.media2.TorrentEntity;

import app.util2.ContentUriUtils;
import app.util2.FileSizeFormatter;
import app.util2.ThemeColors;

import java.lang.ref.WeakReference;

public class TorrentDetails extends ScrollView implements TorrentSelector.Listener {
    private TextView nameText, statusText, sizeText, peersText, ratioText, addedText;
    private TextView pieceSizeText, downloadedText, uploadedText, pieceCountText,
            hashText, timeText;
    private TextView commentText, creatorText, createdText, trackerText;

    /**
     * Id of the torrent last passed to onTorrentSelected.
     */
    private long lastTorrentId = 0;
    /**
     * Weak so the view does not keep the activity alive; null until attachActivity and after
     * detachActivity.
     */
    private WeakReference<TorrentDetailInfoActivity> activityRef;

    public TorrentDetails(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, LayoutIds.torrentDetailsLayout, this);
        nameText = findViewById(ViewIds.detailName);
        statusText = findViewById(ViewIds.detailStatus);
        sizeText = findViewById(ViewIds.detailSize);
        peersText = findViewById(ViewIds.detailPeers);
        ratioText = findViewById(ViewIds.detailRatio);
        pieceSizeText = findViewById(ViewIds.detailPieceSize);
        downloadedText = findViewById(ViewIds.detailDownloaded);
        addedText = findViewById(ViewIds.detailAdded);
        uploadedText = findViewById(ViewIds.detailUploaded);
        pieceCountText = findViewById(ViewIds.detailPieceCount);
        hashText = findViewById(ViewIds.detailHash);
        timeText = findViewById(ViewIds.detailTime);
        commentText = findViewById(ViewIds.detailComment);
        creatorText = findViewById(ViewIds.detailCreator);
        createdText = findViewById(ViewIds.detailCreated);
        trackerText = findViewById(ViewIds.detailTracker);

        ThemeColors.setAccentTextColors(nameText.getContext(), nameText, sizeText,
                ratioText, addedText, uploadedText, hashText, commentText, createdText);
        ThemeColors.setDisabledTextColors(nameText.getContext(), statusText,
                peersText, downloadedText, pieceSizeText, pieceCountText, timeText,
                creatorText, trackerText);
    }

    /**
     * Sets the unknown-status text together with its icon.
     */
    private void showUnknownStatus() {
        statusText.setText(getResources().getString(AppResourceIds.statusUnknown));
        statusText.setCompoundDrawablesWithIntrinsicBounds(ResourceIds.unknownStatusIcon, 0, 0, 0);
    }

    private TorrentDetailInfoActivity getMain() {
        return getParentActivity();
    }

    private TorrentDetailInfoActivity getParentActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    @Override
    public void onSelectionChanged(TorrentEntity torrent, FileEntry tree, long[] ids) {
        ListenerHelper.notifySelection(this, torrent, tree, ids);
    }

    public void attachActivity(@NonNull TorrentDetailInfoActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void detachActivity() {
        activityRef = null;
    }

    /**
     * Does nothing without an attached activity. The status has three cases: an eta of -1 with no
     * metadata on an incomplete torrent shows awaiting metadata when active and unknown otherwise;
     * a positive eta, e.g. 90, is shown in elapsed form with the eta icon; anything else, e.g. an
     * eta of 0, shows the entity title from ContentUriUtils.
     */
    @Override
    public void onTorrentSelected(@NonNull TorrentEntity torrent) {
        Context context = getMain();
        if (context == null) {
            return;
        }
        long torrentId = torrent.getId();
        if (lastTorrentId != torrentId) {
            lastTorrentId = torrentId;
        }

        nameText.setText(torrent.getName());
        sizeText.setText(FileSizeFormatter.formatFileSize(context, torrent.getSize()));
        hashText.setText(torrent.getHash().toString());
        ratioText.setText(String.valueOf(torrent.getRatio()));
        // The added field shows the save path, and the time field shows the added date.
        addedText.setText(torrent.getSavePath());
        timeText.setText(FileSizeFormatter.formatDate(context,
                torrent.getAddedDate()));
        boolean active = torrent.isActive();
        int eta = torrent.getEta();
        if (eta == -1 && !torrent.hasMetadata() && !torrent.isComplete()) {
            if (active) {
                statusText.setText(context.getString(AppResourceIds.statusAwaitingMetadata));
                // The drawable is cleared because the TextView keeps any icon that a previous
                // torrent set.
                statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                showUnknownStatus();
            }
        } else if (eta > 0) {
            statusText.setText(FileSizeFormatter.formatElapsed(context, eta));
            statusText.setCompoundDrawablesWithIntrinsicBounds(ResourceIds.etaIcon, 0, 0, 0);
        } else {
            statusText.setText(ContentUriUtils.getEntityTitleRes(torrent));
            statusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        peersText.setText(String.valueOf(torrent.getPeers()));
        pieceSizeText.setText(FileSizeFormatter.formatFileSize(context, torrent.getPieceSize()));
        downloadedText.setText(FileSizeFormatter.formatFileSize(context, torrent.getPosition()));
        pieceCountText.setText(String.valueOf(torrent.getPieceCount()));
        // The creator field shows the seed count, and the tracker field shows the tracker count.
        creatorText.setText(String.valueOf(torrent.getSeeds()));
        trackerText.setText(String.valueOf(torrent.getTrackerCount()));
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
}
