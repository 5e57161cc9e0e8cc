/*
 * Runnable that captures an activity and a boolean at construction and passes both to
 * MainActivity.setTabsHiddenStatic when run.
 */
package app.main;

import com.brinodex.app.main.MainActivity;

public final class ActivityFlagRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean flag;
    public ActivityFlagRunnable(MainActivity a, boolean f) { activity = a; flag = f; }
    @Override public void run() { MainActivity.setTabsHiddenStatic(activity, flag); }
}
