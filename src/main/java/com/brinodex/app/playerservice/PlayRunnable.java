/*
 * Runnable posted by scheduleStop; when run, it stops the ExoPlayer through nextNow and playNow.
 */
package com.brinodex.app.playerservice;

public final class PlayRunnable implements Runnable {
    public final PlaybackSessionController session;

    public PlayRunnable(PlaybackSessionController session) {
        this.session = session;
    }

    @Override
    public final void run() {
        PlaybackSessionController.nextNow(session);
    }
}
