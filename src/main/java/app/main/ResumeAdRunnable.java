package app.main;

public final class ResumeAdRunnable implements Runnable {
    public final MainController.ServiceCallback target;
    public ResumeAdRunnable(MainController.ServiceCallback t) { target = t; }
    /**
     * Each run delegates to resumeAdIfReadyAction with the captured target.
     */
    @Override public void run() { MainController.ServiceCallback.resumeAdIfReadyAction(target); }
}
