// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): just the members the app calls.
package com.inmobi.media;

import android.os.Handler;
import android.os.Looper;

/** Checks visibility again every throttle interval once a check has run. */
public abstract class VisibilityTracker {
    public interface VisibilityChecker {
    }

    private final VisibilityChecker visibilityChecker;
    private final byte percentageViewThreshold;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = this::onPostVisibilityCheck;

    public VisibilityTracker(VisibilityChecker visibilityChecker, byte percentageViewThreshold, Logger2 logger) {
        this.visibilityChecker = visibilityChecker;
        this.percentageViewThreshold = percentageViewThreshold;
    }

    public abstract int getThrottleMillis();

    public abstract void onPostVisibilityCheck();

    public void scheduleNextVisibilityCheck() {
        handler.removeCallbacks(check);
        handler.postDelayed(check, getThrottleMillis());
    }
}
