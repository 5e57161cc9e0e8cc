package com.brinodex.app.playerservice;

/**
 * Runs refreshSession for the engine captured at construction.
 */
public final class ResetTaskRunnable implements Runnable {
    public final BasePlayerService engine;

    public ResetTaskRunnable(BasePlayerService engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        BasePlayerService.refreshSession(this.engine);
    }
}
