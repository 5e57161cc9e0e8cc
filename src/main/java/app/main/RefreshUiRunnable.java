/*
 * Runnable that calls refreshUiFromService on the callback captured at construction.
 */
package app.main;

public final class RefreshUiRunnable implements Runnable {
    public final ServiceCallback target;
    public RefreshUiRunnable(ServiceCallback t) { target = t; }
    @Override public void run() { target.refreshUiFromService(); }
}
