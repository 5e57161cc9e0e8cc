/*
 * Packs a session and its two formats into a Runnable, so the static dispatchTrackChange runs on
 * whichever thread executes the task.
 */
package com.brinodex.app.playerservice;

import com.google.android.exoplayer2.Format;

/**
 * Posted by onMetadataChanged: reports the formats playback started with on the session handler.
 */
public final class MetadataChangedRunnable implements Runnable {
    /**
     * The fields are final and set once, so run dispatches exactly the values captured when the
     * task was posted.
     */
    public final VideoPlayerSession session;
    public final Format audioFormat;
    public final Format videoFormat;

    public MetadataChangedRunnable(VideoPlayerSession session, Format audioFormat, Format videoFormat) {
        this.session = session;
        this.audioFormat = audioFormat;
        this.videoFormat = videoFormat;
    }

    @Override
    public final void run() {
        VideoPlayerSession.dispatchTrackChange(session, audioFormat, videoFormat);
    }
}
