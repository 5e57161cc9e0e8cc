/*
 * Captures a session, two change flags and two formats when the task is posted. When it runs, it
 * passes all five, unchanged, to VideoPlayerSession.dispatchPlayStateChanged.
 */
package com.brinodex.app.playerservice;

import com.google.android.exoplayer2.Format;

/**
 * Posted by onTrackSelectionChanged: hands the unplayable audio/video formats to the listeners on
 * the session handler.
 */
public final class TrackSelectionRunnable implements Runnable {
    public final VideoPlayerSession session;
    /**
     * Each flag travels with the format declared after it: audioChanged with audioFormat,
     * videoChanged with videoFormat.
     */
    public final boolean audioChanged;
    public final Format audioFormat;
    public final boolean videoChanged;
    public final Format videoFormat;

    public TrackSelectionRunnable(VideoPlayerSession session, boolean audioChanged, Format audioFormat,
                                  boolean videoChanged, Format videoFormat) {
        this.session = session;
        this.audioChanged = audioChanged;
        this.audioFormat = audioFormat;
        this.videoChanged = videoChanged;
        this.videoFormat = videoFormat;
    }

    @Override
    public final void run() {
        // The argument order follows the constructor: the audio flag and format first, then the
        // video flag and format.
        VideoPlayerSession.dispatchPlayStateChanged(session, audioChanged, audioFormat, videoChanged, videoFormat);
    }
}
