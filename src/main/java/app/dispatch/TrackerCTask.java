/*
 * Runnable that passes its stored d6_2 to the static d6_2.c when executed; it is one of several
 * single-call d6_2 wrappers.
 */
package app.dispatch;

import com.inmobi.media.d6_2;

public final class TrackerCTask implements Runnable {

    public final d6_2 trackerHelper;

    public TrackerCTask(d6_2 trackerHelper) {
        this.trackerHelper = trackerHelper;
    }

    @Override
    public final void run() {
        d6_2.c(this.trackerHelper);
    }
}
