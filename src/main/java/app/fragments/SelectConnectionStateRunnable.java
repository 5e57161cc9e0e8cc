/*
 * Holds a listener and a connection state and, when run, passes both to
 * SelectConnectionListener.relayState, so the update happens on whichever thread runs it.
 */
package app.fragments;

import app.picker.ConnectionState;

public final class SelectConnectionStateRunnable implements Runnable {

    public final SelectConnectionListener listener;
    public final ConnectionState state;

    public SelectConnectionStateRunnable(SelectConnectionListener listener, ConnectionState state) {
        this.listener = listener;
        this.state = state;
    }

    @Override
    public final void run() {
        SelectConnectionListener.relayState(listener, state);
    }
}
