/*
 * Immutable snapshot of one torrent's status as the native session reports it: identity, name,
 * save location, rates, peer counts, ETA, share ratio, state and per-file progress. The
 * constructor turns raw values into Java types, such as the hash bytes into an InfoHash and the
 * state number through TorrentStatus.fromOrdinal.
 */
package com.brinodex.btlib.model;

import androidx.annotation.NonNull;

import app.ads.request.InfoHash;
import app.ads.request.TorrentStatus;

import java.io.File;
import java.util.Date;

public final class Torrent {
    @NonNull
    public final Date mDateAdded;

    public final boolean mMetadataResolved;
    @NonNull
    public final String mFolder;
    @NonNull
    public final String mName;
    @NonNull
    public final String mPath;
    @NonNull
    public final TorrentStatus mState;
    @NonNull
    public final InfoHash mTorrentHash;

    @NonNull
    public final long[] mFileProgress;
    public final float mRatio;

    public final int mConnectedPeersCount;
    public final int mConnectedSeedsCount;
    public final int mDownloadRate;

    public final int mETA;
    public final int mUploadRate;

    public final boolean mPaused;

    public Torrent(@NonNull byte[] hashBytes, @NonNull String name, @NonNull String folder, boolean metadataResolved, long dateAdded, boolean paused, int downloadRate, int uploadRate, int connectedPeersCount, int connectedSeedsCount, int eta, int ratioPermille, int state, @NonNull long[] fileProgress) {
        // dateAdded is milliseconds since the epoch, as java.util.Date expects.
        this.mDateAdded = new Date(dateAdded);
        this.mFolder = folder;
        this.mMetadataResolved = metadataResolved;
        this.mName = name;
        // The length of fileProgress decides the path: two or more entries give folder, separator
        // and name, while a single entry gives the folder alone.
        this.mPath = fileProgress.length > 1 ? folder + File.separator + name : folder;
        this.mTorrentHash = InfoHash.of(hashBytes);
        this.mPaused = paused;
        this.mDownloadRate = downloadRate;
        this.mUploadRate = uploadRate;
        this.mConnectedPeersCount = connectedPeersCount;
        this.mConnectedSeedsCount = connectedSeedsCount;
        this.mETA = eta;
        // The ratio arrives in thousandths, so 1500 becomes 1.5.
        this.mRatio = (float) (ratioPermille / 1000.0d);
        this.mState = TorrentStatus.fromOrdinal(state);
        this.mFileProgress = fileProgress;
    }
}
