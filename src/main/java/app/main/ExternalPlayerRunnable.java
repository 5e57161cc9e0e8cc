/*
 * Runnable that calls processPendingTorrents on the controller captured at construction.
 */
package app.main;

public final class ExternalPlayerRunnable implements Runnable {
    public final MainController owner;
    public ExternalPlayerRunnable(MainController o) { owner = o; }
    @Override public void run() { owner.processPendingTorrents(); }
}
