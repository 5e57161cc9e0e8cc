package com.brinodex.app.playerservice;

/**
 * Posted through postOnHandler. When run, it calls onStarted on every session listener.
 */
public final class NotifyStartedRunnable implements Runnable {
    public final VideoPlayerSession session;

    public NotifyStartedRunnable(VideoPlayerSession session) {
        this.session = session;
    }

    @Override
    public final void  run() {
        VideoPlayerSession.dispatchStarted(session);
    }
}
