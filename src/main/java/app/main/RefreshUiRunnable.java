package app.main;

public final class RefreshUiRunnable implements Runnable {
    public final MainController.ServiceCallback target;
    public RefreshUiRunnable(MainController.ServiceCallback t) { target = t; }
    /**
     * Each run delegates to refreshUiAction with the captured target.
     */
    @Override public void run() { MainController.ServiceCallback.refreshUiAction(target); }
}
