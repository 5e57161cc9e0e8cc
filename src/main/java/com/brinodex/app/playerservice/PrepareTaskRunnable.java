package com.brinodex.app.playerservice;

/**
 * Runs refreshPlayback for the engine captured at construction.
 */
public final class PrepareTaskRunnable implements Runnable {
    public final BasePlayerService engine;

    public PrepareTaskRunnable(BasePlayerService engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        BasePlayerService.refreshPlayback(this.engine);
    }
}
