/*
 * Runnable that ConnectionListener.onStateChanged sends to the UI thread; when run, it updates the
 * fragment's connect or disconnect label through refresh.
 */
package app.ui3;

public final class RefreshRunnable implements Runnable {
    public final ConnectionStatusFragment.ConnectionListener listener;

    @Override
    public final void run() {
        ConnectionStatusFragment.ConnectionListener.refresh(listener);
    }

    public RefreshRunnable(ConnectionStatusFragment.ConnectionListener connectionListener) {
        this.listener = connectionListener;
    }
}
