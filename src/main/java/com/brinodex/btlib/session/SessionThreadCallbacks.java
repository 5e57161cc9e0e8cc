package com.brinodex.btlib.session;

/**
 * What SessionThread calls, in this order: start once, then inspect and step until shutdown, then
 * stopping, inspections while final data is saved, and stop. The handle is the one start
 * returned.
 */
interface SessionThreadCallbacks {
    /**
     * @return the native handle to run with, or 0 to stop at once
     */
    long onSessionThreadStart();

    /**
     * @param flushCache true about once a second, after the engine was asked to post updates
     */
    void onSessionThreadInspect(long handle, boolean flushCache);

    void onSessionThreadStep(long handle, boolean flag);

    void onSessionThreadStopping(long handle);

    /**
     * @param notifyMonitor false when the thread stops because start returned 0
     */
    void onSessionThreadStop(long handle, boolean notifyMonitor);
}
