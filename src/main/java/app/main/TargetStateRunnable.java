package app.main;

import app.ads.request.MediaType2;

public final class TargetStateRunnable implements Runnable {
    public final MainController.ServiceCallback target;
    public final MediaType2 state;
    public TargetStateRunnable(MainController.ServiceCallback t, MediaType2 s) { target = t; state = s; }
    /**
     * Dispatches the state captured at construction, not the state at run time.
     */
    @Override public void run() { MainController.ServiceCallback.dispatchServiceEvent(target, state); }
}
