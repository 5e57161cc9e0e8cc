/*
 * Runnable that passes its stored Callback to the static c0_2.c, the companion of
 * ControllerStartTask's call to c0_2.a.
 */
package app.dispatch;

import function.Callback;

public final class ControllerStopTask implements Runnable {

    public final Callback callback;

    public ControllerStopTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        com.inmobi.media.c0_2.c(this.callback);
    }
}
