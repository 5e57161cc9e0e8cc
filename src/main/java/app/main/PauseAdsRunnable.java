/*
 * Runnable that calls pauseAdSession on the controller captured at construction.
 */
package app.main;

public final class PauseAdsRunnable implements Runnable {
    public final MainController owner;
    public PauseAdsRunnable(MainController o) { owner = o; }
    @Override public void run() { owner.pauseAdSession(); }
}
