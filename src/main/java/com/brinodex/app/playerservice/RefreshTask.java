package com.brinodex.app.playerservice;

import app.ads.request.InfoHash;

/**
 * Posted by scheduleArtwork: starts the artwork load for a streamed file on the handler thread.
 */
public final class RefreshTask implements Runnable {
    public final PlaybackSessionController session;
    public final InfoHash state;
    public final int offset;
    public final long streamId;

    public RefreshTask(PlaybackSessionController session, InfoHash state, int offset, long streamId) {
        this.session = session;
        this.state = state;
        this.offset = offset;
        this.streamId = streamId;
    }

    @Override
    public final void run() {
        PlaybackSessionController.loadArtworkAsync(session, state, offset, streamId);
    }
}
