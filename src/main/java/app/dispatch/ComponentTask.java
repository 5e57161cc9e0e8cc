/*
 * Runnable that, when run, calls the static eb.c with the eb instance captured at construction.
 */
package app.dispatch;

import com.inmobi.media.eb;

public final class ComponentTask implements Runnable {
    public final eb componentHelper;

    public ComponentTask(eb componentHelper) {
        this.componentHelper = componentHelper;
    }

    @Override
    public final void run() {
        eb.c(this.componentHelper);
    }
}
