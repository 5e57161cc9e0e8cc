/*
 * Runnable that hands a MediaType2 value captured at construction to the callback's
 * handleServiceEvent when run.
 */
package app.main;

import app.ads.request.MediaType2;

public final class TargetStateRunnable implements Runnable {
    public final ServiceCallback target;
    public final MediaType2 state;
    public TargetStateRunnable(ServiceCallback t, MediaType2 s) { target = t; state = s; }
    @Override public void run() { target.handleServiceEvent(state); }
}
