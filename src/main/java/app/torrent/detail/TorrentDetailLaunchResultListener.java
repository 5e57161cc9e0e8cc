package app.torrent.detail;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.brinodex.app.torrent.activity.TorrentDetailActivity;

public final class TorrentDetailLaunchResultListener implements ActivityResultCallback {
    public final TorrentDetailActivity activity;

    public TorrentDetailLaunchResultListener(TorrentDetailActivity torrentDetailActivity) {
        this.activity = torrentDetailActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        // The callback type is raw, so this cast assumes an ActivityResult arrives. Any other type
        // throws ClassCastException, and null passes through.
        TorrentDetailActivity.forwardLaunchResult(this.activity, (ActivityResult) obj);
    }
}
