/*
 * Runnable that calls the static d6_2.b with its d6_2; sibling tasks reach d6_2.c, d, e and the
 * int-taking a.
 */
package app.dispatch;

import com.inmobi.media.d6_2;

public final class TrackerBTask implements Runnable {

    public final d6_2 trackerHelper;

    public TrackerBTask(d6_2 trackerHelper) {
        this.trackerHelper = trackerHelper;
    }

    @Override
    public final void run() {
        d6_2.b(this.trackerHelper);
    }
}
