/*
 * Import task tied to a video player activity, whose save step extracts a thumbnail instead. It
 * acts only while the activity still holds this task as its thumbnailTask.
 */
package app.player.ads;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brinodex.app.video.activity.VideoPlayerActivity;

import app.ads.request.InfoHash;

import app.util2.ImportFileTask;

public class VideoPlayerAd extends ImportFileTask {
    public VideoPlayerAd(@NonNull VideoPlayerActivity context, InfoHash infoHash,
                            int fileIndex) {
        super(context, infoHash, fileIndex, 0L);
    }

    @Override
    protected void startSaveTask(@NonNull Context context, long torrentId, long fileId, long trackId,
                                 @NonNull String trackType) {
        VideoPlayerActivity activity = (VideoPlayerActivity)context;

        // A task that has been replaced or cleared does nothing; clearing the field first marks
        // this one as handled.
        if (activity.thumbnailTask == this) {
            activity.thumbnailTask = null;

            activity.extractThumbnail(torrentId, fileId, trackId, trackType);
        }
    }
}
