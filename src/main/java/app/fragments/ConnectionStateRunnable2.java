/*
 * Carries one listener and one state to the UI thread, where run hands both to
 * ConnectionStateListener.notifyState to update the fragment's adapter.
 */
package app.fragments;

import app.picker.ConnectionState;

public final class ConnectionStateRunnable2 implements Runnable {
    public final ConnectionStateListener listener;
    public final ConnectionState state;

    public ConnectionStateRunnable2(ConnectionStateListener listener, ConnectionState state) {
        this.listener = listener;
        this.state = state;
    }

    @Override
    public final void run() {
        ConnectionStateListener.notifyState(listener, state);
    }
}
