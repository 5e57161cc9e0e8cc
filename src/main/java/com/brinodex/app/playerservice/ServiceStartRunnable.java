/*
 * Posted at the front of the handler thread's queue once its looper is ready, so the listener's
 * onStateChanged runs there first.
 */
package com.brinodex.app.playerservice;

public final class ServiceStartRunnable implements Runnable {
    public final PlaybackListener session;

    public ServiceStartRunnable(PlaybackListener session) {
        this.session = session;
    }

    @Override
    public final void  run() {
        session.onStateChanged();
    }
}
