/*
 * Activity-result callback that forwards each result to a static TorrentDetailActivity method,
 * together with the activity captured at construction.
 */
package app.torrent.detail;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.brinodex.app.torrent.activity.TorrentDetailActivity;

public final class TorrentDetailFileResultListener implements ActivityResultCallback<ActivityResult> {
    public final TorrentDetailActivity activity;

    /**
     * The activity is kept for the callback's lifetime and passed unchanged as the first argument
     * on every result.
     */
    public TorrentDetailFileResultListener(TorrentDetailActivity torrentDetailActivity) {
        this.activity = torrentDetailActivity;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        // Same as the launch listener, but results are routed to forwardTreeResult.
        TorrentDetailActivity.forwardTreeResult(this.activity, result);
    }
}
