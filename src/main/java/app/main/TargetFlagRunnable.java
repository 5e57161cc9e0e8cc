/*
 * Runnable that passes a boolean captured at construction to the target's updatePlayerView when
 * run.
 */
package app.main;

public final class TargetFlagRunnable implements Runnable {
    public final ControllerCallback target;
    public final boolean flag;
    public TargetFlagRunnable(ControllerCallback t, boolean f) { target = t; flag = f; }
    @Override public void run() { target.updatePlayerView(flag); }
}
