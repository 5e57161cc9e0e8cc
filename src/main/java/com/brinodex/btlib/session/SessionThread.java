package com.brinodex.btlib.session;

import androidx.annotation.NonNull;

/**
 * Drives one native session: each round asks the engine to post torrent updates (about once a
 * second), lets the callbacks inspect its alerts and take a step. After shutdown the engine saves
 * its final data, which is inspected for at most FINAL_DATA_MILLIS, and the callbacks stop.
 */
final class SessionThread extends Thread {
    private static final long UPDATE_MILLIS = 1000;
    private static final long FINAL_DATA_MILLIS = 5000;
    // A round that returns sooner (nothing inspected) waits out the rest, so the loop never spins.
    private static final long MIN_ROUND_MILLIS = 20;

    @NonNull
    private final SessionThreadCallbacks mCallbacks;
    private volatile boolean mShutdown = false;

    SessionThread(@NonNull SessionThreadCallbacks callbacks) {
        super("SessionThread");
        this.mCallbacks = callbacks;
    }

    private static long now() {
        return System.nanoTime() / 1000000L;
    }

    void shutdown() {
        this.mShutdown = true;
    }

    @Override
    public void run() {
        long handle = this.mCallbacks.onSessionThreadStart();
        if (handle == 0) {
            this.mCallbacks.onSessionThreadStop(0, false);
            return;
        }
        long nextUpdate = 0;
        while (!this.mShutdown) {
            long start = now();
            boolean update = start >= nextUpdate;
            if (update) {
                NativeAPI.nativePostUpdates(handle);
                nextUpdate = start + UPDATE_MILLIS;
            }
            this.mCallbacks.onSessionThreadInspect(handle, update);
            this.mCallbacks.onSessionThreadStep(handle, update);
            long rest = start + MIN_ROUND_MILLIS - now();
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    this.mShutdown = true;
                }
            }
        }
        this.mCallbacks.onSessionThreadStopping(handle);
        if (NativeAPI.nativeSaveFinalData(handle)) {
            long deadline = now() + FINAL_DATA_MILLIS;
            while (NativeAPI.nativeHasFinalDataToSave(handle) && now() < deadline) {
                this.mCallbacks.onSessionThreadInspect(handle, true);
            }
        }
        this.mCallbacks.onSessionThreadStop(handle, true);
    }
}
