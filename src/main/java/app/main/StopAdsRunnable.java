/*
 * Runnable that calls stopAdSession on the controller captured at construction.
 */
package app.main;

public final class StopAdsRunnable implements Runnable {
    public final MainController owner;
    public StopAdsRunnable(MainController o) { owner = o; }
    @Override public void run() { owner.stopAdSession(); }
}
