/*
 * Runnable that calls resumeAdIfReady on the callback captured at construction.
 */
package app.main;

public final class ResumeAdRunnable implements Runnable {
    public final ServiceCallback target;
    public ResumeAdRunnable(ServiceCallback t) { target = t; }
    @Override public void run() { target.resumeAdIfReady(); }
}
