/*
 * Runnable posted by schedulePause; when run, it makes the player seek to the previous media item.
 */
package com.brinodex.app.playerservice;

public final class NextRunnable implements Runnable {
    public final PlaybackSessionController session;

    public NextRunnable(PlaybackSessionController session) {
        this.session = session;
    }

    @Override
    public final void run() {
        PlaybackSessionController.stopNow(session);
    }
}
