/*
 * Captures one s7_2 instance and, each time it runs, passes it to the static s7_2.a on the
 * executing thread.
 */
package app.dispatch;

import com.inmobi.media.s7_2;

public final class ControllerTask implements Runnable {
    public final s7_2 controllerHelper;

    public ControllerTask(s7_2 controllerHelper2) {
        this.controllerHelper = controllerHelper2;
    }

    @Override
    public final void run() {
        s7_2.a(this.controllerHelper);
    }
}
