// Stand-in for an internal class of the InMobi ads SDK (not served by any registry; name as the app's
// code uses it): just the members the app calls.
package com.inmobi.media;

import android.util.Log;

/** A task on an ad unit: run() executes it, complete() hands its result to onResult. */
public abstract class AdUnitTask implements Runnable {
    private final AdUnit adUnit;
    private final int type;

    public AdUnitTask(AdUnit adUnit, int type) {
        this.adUnit = adUnit;
        this.type = type;
    }

    public abstract void execute();

    public abstract void onResult(Object result);

    public void onMemoryPressure() {
        Log.d("InMobi", "memory pressure on task " + type);
    }

    public void complete(short result) {
        onResult(result);
    }

    @Override
    public void run() {
        execute();
    }
}
