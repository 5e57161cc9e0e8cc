package app.torrent.detail;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.brinodex.app.torrent.activity.TorrentDetailActivity;

public final class TorrentDetailFileResultListener implements ActivityResultCallback {
    public final TorrentDetailActivity activity;

    public TorrentDetailFileResultListener(TorrentDetailActivity torrentDetailActivity) {
        this.activity = torrentDetailActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        // Same cast as the launch listener, but results are routed to forwardTreeResult.
        TorrentDetailActivity.forwardTreeResult(this.activity, (ActivityResult) obj);
    }
}
