/*
 * Runnable that keeps one activity and, when run, passes it to
 * FileInfoListener.startPlayerUpdates, so that call can be queued as a task.
 */
package com.brinodex.app.video.activity;

public final class VideoPlayerStartRunnable implements Runnable {
    public final VideoPlayerActivity activity;

    public VideoPlayerStartRunnable(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        VideoPlayerActivity.FileInfoListener.startPlayerUpdates(activity);
    }
}
