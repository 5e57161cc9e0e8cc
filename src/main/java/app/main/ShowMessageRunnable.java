/*
 * Runnable that captures a connection state view and a message, and passes both to
 * MainActivity.showToastStatic when run.
 */
package app.main;

import app.picker.ConnectionState;

import com.brinodex.app.main.MainActivity;

/**
 * Runnable that forwards a message to MainActivity.
 */
public final class ShowMessageRunnable implements Runnable {
    public final ConnectionState view;
    public final String message;
    public ShowMessageRunnable(ConnectionState v, String m) { view = v; message = m; }
    @Override public void run() { MainActivity.showToastStatic(view, message); }
}
