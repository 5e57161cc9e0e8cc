package app.ads.request;

import android.os.ConditionVariable;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Worker thread that can idle and be woken by another thread, and be asked to quit.
 */
public abstract class WakeableWorkerThread extends Thread {
    private final AtomicBoolean running = new AtomicBoolean();
    private final ConditionVariable wakeSignal = new ConditionVariable();

    /**
     * Result of a wait: woken by a signal, timed out while idle, or asked to quit.
     */
    public enum WakeState {AWAKE, IDLE, QUIT}

    /**
     * Constructor.
     */
    protected WakeableWorkerThread(@NonNull String name) {
        super(name);
    }

    /**
     * Spawns and starts running the worker thread.
     */
    @Override
    public void start() {
        // The lock plus the isAlive check make a second start() while the thread is running a
        // no-op. Once the thread has ended, super.start() still throws
        // IllegalThreadStateException.
        synchronized (this) {
            if (!isAlive()) {
                // Set before super.start() so that run() sees isRunnable() as true. If it were set
                // afterwards, doWork() could be skipped.
                running.set(true);
                super.start();
            }
        }
    }

    /**
     * Sends a signal to stop the worker thread.
     */
    public void shutdown() {
        shutdownAndJoin(0);
    }

    /**
     * Sends a signal to stop the worker thread and waits for completion of the run loop if it is
     * currently executing.
     */
    public void shutdownAndJoin(long timeoutMillis) {
        // Cleared before wake() so that the woken loop sees the quit request.
        running.set(false);
        wake();
        // A timeoutMillis of 0 or less skips the join, whereas join(0) would wait forever. An
        // interrupt ends the join early and is not re-raised.
        if (timeoutMillis > 0) {
            try {
                join(timeoutMillis);
            } catch (InterruptedException ignore) {}
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        boolean wasRun = isRunnable();
        // If doWork() throws, onRunFinished() is never called.
        if (wasRun) doWork();
        onRunFinished(wasRun);
    }

    /**
     * Notifies the thread to wake up from an idle wait.
     */
    public void wake() {
        // The signal stays open until waitForWake() closes it. A wake sent before the wait is
        // therefore not lost, and repeated wakes collapse into one.
        wakeSignal.open();
    }

    /**
     * Tests if the thread was asked to exit.
     *
     * @return True if still running and not asked to exit
     */
    protected boolean isRunning() {
        return running.get();
    }

    /**
     * Lets the sub-classed thread decide whether run() should perform its work.
     *
     * @return True if doWork() is to be called
     */
    protected boolean isRunnable() {
        return isRunning();
    }

    /**
     * Allows the sub-classed thread to perform any final operations or cleanup before run() exits.
     *
     * @param wasRun True if doWork() ran prior to exiting
     */
    protected void onRunFinished(boolean wasRun) {
    }

    /**
     * Should implement the primary work item that the worker thread manages.
     */
    protected abstract void doWork();

    /**
     * Allow worker implementations a safe way to sleep in sub-second intervals (500ms maximum).
     *
     * @param millis Duration to wait before returning, if 0, yield
     * @return True unless millis is negative or the sleep was interrupted
     */
    protected boolean sleepBriefly(long millis) {
        boolean awake = false;
        if (millis >= 0) {
            awake = true;
            long duration = Math.min(millis, 500l);
            // This holds the thread object's monitor while sleeping, so a start() call from
            // another thread waits until the sleep ends.
            synchronized (this) {
                try {
                    Thread.sleep(duration);
                    if (duration == 0) {
                        Thread.yield();
                    }
                } catch (InterruptedException ignore) {
                    awake = false;
                }
            }
        }
        return awake;
    }

    /**
     * Allow worker implementations to sleep or yield in sub-second intervals provided the running
     * flag is positive.
     *
     * @param millis Duration to wait before returning, if 0, yield
     * @return True when still running after the wait
     */
    protected boolean waitWhileRunning(long millis) {
        if (millis == 0 && isRunning()) {
            // Even without needing to wait, give up the CPU briefly
            sleepBriefly(0);
        } else if (millis > 0) {
            boolean alive = true;
            // Loop in 250ms intervals to better responsiveness should the thread get directed to
            // quit
            while (alive && millis > 250 && isRunning()) {
                alive = sleepBriefly(250);
                millis -= 250;
            }
            if (alive && millis > 0 && isRunning()) {
                sleepBriefly(millis);
            }
        }
        return isRunning();
    }

    /**
     * Allow worker implementations to block until either the idle duration elapses or the thread is
     * woken by some other calling thread.
     *
     * @param idleMillis         Maximum time to wait before returning
     * @param checkIntervalMillis Sub-intervals in which to slice the maximum wait
     * @return AWAKE if the thread was signaled, IDLE if the duration was reached, QUIT has been
     * requested to quit
     */
    protected WakeState waitForIdle(long idleMillis, long checkIntervalMillis) {
        WakeState wakeState = WakeState.IDLE;
        if (isRunning()) {
            if (idleMillis < 0) idleMillis = 0;
            // The interval is clamped to 1-500 ms and then to idleMillis. For example, an idle
            // time of 300 with an interval of 2000 gives an interval of 300.
            if (checkIntervalMillis < 1) checkIntervalMillis = 1;
            else checkIntervalMillis = Math.min(checkIntervalMillis, 500l);
            if (idleMillis > 0) {
                if (checkIntervalMillis > idleMillis) checkIntervalMillis = idleMillis;
                // This uses wall-clock time, so a clock change moves the deadline. The last slice
                // can overrun stopTime by up to one interval.
                long elapsed = System.currentTimeMillis();
                long stopTime = elapsed + idleMillis;
                while (isIdleWhileRunning(wakeState) && elapsed < stopTime) {
                    wakeState = waitForWake(checkIntervalMillis);
                    elapsed = System.currentTimeMillis();
                }
            } else {
                // An idleMillis of 0 waits with no deadline until the thread is woken or asked to
                // quit.
                while (isIdleWhileRunning(wakeState)) {
                    wakeState = waitForWake(checkIntervalMillis);
                }
            }
        }
        // QUIT wins over AWAKE when a shutdown races with a wake.
        return (!isRunning() ? WakeState.QUIT : wakeState);
    }

    /**
     * Tests if the thread is active yet idle.
     */
    private boolean isIdleWhileRunning(WakeState wakeState) {
        return (isRunning() && wakeState == WakeState.IDLE);
    }

    /**
     * Suspends until the thread receives a wake signal or the time elapses.
     */
    private WakeState waitForWake(long millis) {
        // ConditionVariable.block(0) waits without limit, so 0 is raised to 1.
        if (millis < 1) millis = 1;
        if (wakeSignal.block(millis)) {
            // Reset so that the next wait blocks until a fresh wake().
            wakeSignal.close();
            return WakeState.AWAKE;
        }
        return WakeState.IDLE;
    }
}
