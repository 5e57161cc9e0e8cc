package app.main;

public final class UpgradeResultRunnable implements Runnable {
    public final MainController owner;
    public final boolean result;
    public UpgradeResultRunnable(MainController o, boolean r) { owner = o; result = r; }
    /**
     * Passes the result captured at construction to handleUpgradeResult.
     */
    @Override public void run() { owner.handleUpgradeResult(result); }
}
