/*
 * After the base clear task succeeds, flags the owning player for restart and schedules a new
 * thumbnail; if the owner reference returns null, only the base handling runs.
 */
package app.player.ads;

import androidx.annotation.NonNull;

import com.brinodex.app.video.activity.VideoPlayerActivity;

import app.util2.ClearMediaTask;

public class VideoPlayerReadyAd extends ClearMediaTask {
    public VideoPlayerReadyAd(@NonNull VideoPlayerActivity context, long torrentId, long fileId, long trackIndex) {
        super(context, torrentId, fileId, trackIndex);
    }

    @Override
    protected void onSuccess(@NonNull Boolean result) {
        super.onSuccess(result);

        VideoPlayerActivity activity = ownerRef.get();

        if (activity != null) {
            activity.needsRestart = true;

            activity.scheduleThumbnail();
        }
    }
}
