package app.main;

public final class UpgradeResultRunnable implements Runnable {
    public final MainController owner;
    public final boolean result;
    public UpgradeResultRunnable(MainController o, boolean r) { owner = o; result = r; }
    /**
     * Passes the result captured at construction to onUpgradeResult.
     */
    @Override public void run() { MainController.onUpgradeResult(owner, result); }
}
