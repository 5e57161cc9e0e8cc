package app.torrent.detail;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.brinodex.app.torrent.activity.TorrentDetailActivity;

public final class TorrentDetailLaunchResultListener implements ActivityResultCallback<ActivityResult> {
    public final TorrentDetailActivity activity;

    public TorrentDetailLaunchResultListener(TorrentDetailActivity torrentDetailActivity) {
        this.activity = torrentDetailActivity;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        // The result is assumed to be an ActivityResult: any other type throws ClassCastException
        // in the bridge method, and null passes through.
        TorrentDetailActivity.forwardLaunchResult(this.activity, result);
    }
}
