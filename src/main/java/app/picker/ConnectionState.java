package app.picker;

/** State of the remote connection to a desktop client. */
public enum ConnectionState {
    LOGGED_OUT,
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
