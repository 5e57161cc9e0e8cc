/*
 * Runnable posted by scheduleSkip; when run, it makes the player seek to the next media item.
 */
package com.brinodex.app.playerservice;

public final class StopRunnable implements Runnable {
    public final PlaybackSessionController session;

    public StopRunnable(PlaybackSessionController session) {
        this.session = session;
    }

    @Override
    public final void run() {
        PlaybackSessionController.pauseNow(session);
    }
}
