package com.brinodex.app.playerservice;

/**
 * Runs playCurrentFromHandler for the engine captured at construction.
 */
public final class PrepareTaskRunnable implements Runnable {
    public final BasePlayerService engine;

    public PrepareTaskRunnable(BasePlayerService engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        BasePlayerService.playCurrentFromHandler(this.engine);
    }
}
