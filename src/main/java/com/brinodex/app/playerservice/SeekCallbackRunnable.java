/*
 * Carries one progress position from onProgress to the listener's onPosition on the handler
 * thread.
 */
package com.brinodex.app.playerservice;

public final class SeekCallbackRunnable implements Runnable {
    public final PlaybackListener session;
    public final long position;

    public SeekCallbackRunnable(PlaybackListener session, long position) {
        this.session = session;
        this.position = position;
    }

    @Override
    public final void  run() {
        PlayerHandlerThread.forwardPosition(session, position);
    }
}
