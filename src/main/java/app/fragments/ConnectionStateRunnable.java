/*
 * Holds a listener and a connection state and, when run, passes both to
 * MediaConnectionListener.relayState, so the update happens on whichever thread runs it.
 */
package app.fragments;

import app.picker.ConnectionState;

public final class ConnectionStateRunnable implements Runnable {

    public final MediaConnectionListener listener;
    public final ConnectionState state;

    public ConnectionStateRunnable(MediaConnectionListener listener, ConnectionState state) {
        this.listener = listener;
        this.state = state;
    }

    @Override
    public final void run() {
        MediaConnectionListener.relayState(listener, state);
    }
}
