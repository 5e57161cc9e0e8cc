/*
 * Runnable that passes its stored Callback to the static c0_2.a; ControllerStopTask passes one to
 * c0_2.c instead.
 */
package app.dispatch;

import function.Callback;

public final class ControllerStartTask implements Runnable {
    public final Callback callback;

    public ControllerStartTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        com.inmobi.media.c0_2.a(this.callback);
    }
}
