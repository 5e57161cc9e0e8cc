/*
 * Receives connection state changes and posts each through the fragment's runOnUi as a
 * SelectConnectionStateRunnable, which calls relayState and then updateConnection on the selection
 * fragment's adapter.
 */
package app.fragments;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.picker.ConnectionListener;
import app.picker.ConnectionState;

class SelectConnectionListener implements ConnectionListener {

    final MediaSelectFragment fragment;

    SelectConnectionListener(MediaSelectFragment frag) {
        fragment = frag;
    }

    @Override
    public void onStateChanged(@NonNull ConnectionState state, @Nullable String status) {
        fragment.runOnUi(new SelectConnectionStateRunnable(this, state));
    }

    public static void relayState(SelectConnectionListener listener, ConnectionState state) {
        listener.updateConnection(state);
    }

    private void updateConnection(ConnectionState state) {
        if (fragment.adapter != null) {
            // Selection mode is on only for CONNECTED; because equals is called on the constant, a
            // null state turns it off instead of throwing.
            fragment.adapter.setSelectionMode(ConnectionState.CONNECTED.equals(state));
        }
    }

    @Override
    public void onMessage(String message) {
        ConnectionListener.super.onMessage(message);
    }
}
