/*
 * Posted by startProgressTracking and reposted by updatePosition itself every second; each run
 * performs one position tick.
 */
package com.brinodex.app.playerservice;

public final class PositionUpdateRunnable implements Runnable {
    public final PlaybackSessionController session;

    public PositionUpdateRunnable(PlaybackSessionController session) {
        this.session = session;
    }

    @Override
    public final void run() {
        PlaybackSessionController.updatePositionNow(session);
    }
}
