/*
 * Captures a pb and an rb and, when run, passes them in that order to the static pb.a, deferring
 * the call to the executing thread.
 */
package app.dispatch;

import com.inmobi.media.pb;
import com.inmobi.media.rb;

public final class PairTask implements Runnable {
    public final pb pairHelper;

    public final rb pairValue;

    public PairTask(pb pairHelper, rb pairValue) {
        this.pairHelper = pairHelper;
        this.pairValue = pairValue;
    }

    @Override
    public final void run() {
        pb.a(this.pairHelper, this.pairValue);
    }
}
