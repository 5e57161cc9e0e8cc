package com.brinodex.app.playerservice;

/**
 * Posted by scheduleSeek: moves the player to the given window and offset on the handler thread.
 */
public final class TaskQueue implements Runnable {
    public final PlaybackSessionController session;
    public final int bookmark;
    public final int offset;

    public TaskQueue(PlaybackSessionController session, int bookmark, int offset) {
        this.session = session;
        this.bookmark = bookmark;
        this.offset = offset;
    }

    @Override
    public final void run() {
        PlaybackSessionController.seekWithOffset(session, bookmark, offset);
    }
}
