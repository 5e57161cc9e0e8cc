/*
 * Copies view ids from the generated R class into public constants of app.base, one constant per
 * id. Each holds the same int as its R.id field, so it can be passed to findViewById or compared
 * with View.getId(). The ids cover torrent detail fields, list headers, the file list, playback
 * controls and progress views.
 */
package app.base;

import com.brinodex.app.R;

public final class ViewIds {
    /**
     * Constants are kept in alphabetical order of name. A new view needs its id declared in a
     * layout before a constant here can copy it from R.id.
     */
    public static final int defaultIcon = R.id.defaultIcon;
    /**
     * Sixteen detail ids follow, also alphabetical.
     */
    public static final int detailAdded = R.id.detailAdded;
    public static final int detailComment = R.id.detailComment;
    public static final int detailCreated = R.id.detailCreated;
    public static final int detailCreator = R.id.detailCreator;
    public static final int detailDownloaded = R.id.detailDownloaded;
    public static final int detailHash = R.id.detailHash;
    public static final int detailName = R.id.detailName;
    public static final int detailPeers = R.id.detailPeers;
    public static final int detailPieceCount = R.id.detailPieceCount;
    public static final int detailPieceSize = R.id.detailPieceSize;
    public static final int detailRatio = R.id.detailRatio;
    public static final int detailSize = R.id.detailSize;
    public static final int detailStatus = R.id.detailStatus;
    public static final int detailTime = R.id.detailTime;
    public static final int detailTracker = R.id.detailTracker;
    public static final int detailUploaded = R.id.detailUploaded;
    public static final int fileRecycler = R.id.fileRecycler;
    public static final int headerName = R.id.headerName;
    public static final int headerSize = R.id.headerSize;
    public static final int headerStatus = R.id.headerStatus;
    public static final int percent = R.id.percent;
    public static final int placeholder = R.id.placeholder;
    public static final int playButton = R.id.playButton;
    public static final int playingSwitch = R.id.playingSwitch;
    public static final int progressBar = R.id.progressBar;
    public static final int singleFileView = R.id.singleFileView;
    public static final int statusLabel = R.id.statusLabel;
    public static final int thumbnail = R.id.thumbnail;
}
