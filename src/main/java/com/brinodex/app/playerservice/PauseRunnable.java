/*
 * Runnable posted by scheduleNext; when run, it sets the player's play-when-ready flag to false.
 */
package com.brinodex.app.playerservice;

public final class PauseRunnable implements Runnable {
    public final PlaybackSessionController session;

    public PauseRunnable(PlaybackSessionController session) {
        this.session = session;
    }

    @Override
    public final void run() {
        PlaybackSessionController.pausePlayback(session);
    }
}
