/*
 * Posted by scheduleSetSkip; when run, it seeks within the current media item to offset seconds,
 * converted to milliseconds.
 */
package com.brinodex.app.playerservice;

public final class SeekRunnable implements Runnable {
    public final PlaybackSessionController session;
    public final int offset;

    public SeekRunnable(PlaybackSessionController session, int offset) {
        this.session = session;
        this.offset = offset;
    }

    @Override
    public final void run() {
        PlaybackSessionController.setSeekOffset(session, offset);
    }
}
