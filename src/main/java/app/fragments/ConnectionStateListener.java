/*
 * Turns connection-state callbacks into adapter updates for SelectionListFragment. onStateChanged
 * posts a ConnectionStateRunnable2 through the fragment's runOnUi, and its run calls notifyState,
 * which reaches the private applyConnectionState. Selection mode is on only for CONNECTED and off
 * for every other state.
 */
package app.fragments;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.adapter.SelectableAdapter;
import app.adapter.SlidingLabelAdapter;
import app.picker.ConnectionListener;
import app.picker.ConnectionState;

class ConnectionStateListener implements ConnectionListener {
    final SelectionListFragment fragment;

    ConnectionStateListener(SelectionListFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Applies the new connection state to the adapter on the UI thread.
     *
     * @param state   The new connection state.
     * @param message Not used.
     */
    @Override
    public void onStateChanged(@NonNull ConnectionState state, @Nullable String message) {
        fragment.runOnUi(new ConnectionStateRunnable2(this, state));
    }

    @Override
    public void onMessage(String message) {
        ConnectionListener.super.onMessage(message);
    }

    private void applyConnectionState(ConnectionState state) {
        // Reads the adapter when the runnable runs, so a state that arrives after the fragment
        // dropped its adapter is ignored.
        SelectableAdapter baseAdapter = fragment.adapter;
        if (baseAdapter != null) {
            ((SlidingLabelAdapter) baseAdapter).setSelectionMode(ConnectionState.CONNECTED.equals(state));
        }
    }

    public static void notifyState(ConnectionStateListener listener, ConnectionState state) {
        listener.applyConnectionState(state);
    }
}
