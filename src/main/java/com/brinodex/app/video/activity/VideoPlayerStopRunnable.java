/*
 * Runnable that keeps one activity and, when run, passes it to FileInfoListener.refreshPlayerInfo,
 * so that refresh can be queued as a task.
 */
package com.brinodex.app.video.activity;

public final class VideoPlayerStopRunnable implements Runnable {
    public final VideoPlayerActivity activity;

    public VideoPlayerStopRunnable(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        VideoPlayerActivity.FileInfoListener.refreshPlayerInfo(activity);
    }
}
