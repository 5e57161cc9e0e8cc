/*
 * Captures a d6_2 and an int and, when run, passes both to the static d6_2.a. The constructor
 * takes the d6_2 first and the int second.
 */
package app.dispatch;

import com.inmobi.media.d6_2;

public final class TrackerIntTask implements Runnable {
    public final int value;

    public final d6_2 trackerHelper;

    public TrackerIntTask(d6_2 trackerHelper, int i) {
        this.trackerHelper = trackerHelper;
        this.value = i;
    }

    @Override
    public final void run() {
        d6_2.a(this.trackerHelper, this.value);
    }
}
