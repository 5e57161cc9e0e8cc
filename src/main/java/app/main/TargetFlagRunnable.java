package app.main;

public final class TargetFlagRunnable implements Runnable {
    public final MainController.ControllerCallback target;
    public final boolean flag;
    public TargetFlagRunnable(MainController.ControllerCallback t, boolean f) { target = t; flag = f; }
    /**
     * Applies the flag captured at construction, not a value read when the runnable runs.
     */
    @Override public void run() { MainController.ControllerCallback.updatePlayerViewAction(target, flag); }
}
