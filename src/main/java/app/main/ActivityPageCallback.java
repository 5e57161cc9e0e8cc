/*
 * Tab index listener that holds an activity and forwards each reported index to
 * MainActivity.selectTabStatic along with that activity.
 */
package app.main;

import com.brinodex.app.main.MainActivity;
import com.brinodex.app.main.TabSelectionListener;

/**
 * Tab index change -> MainActivity.selectTabStatic.
 */
public final class ActivityPageCallback implements TabSelectionListener.TabIndexListener {
    public final MainActivity activity;
    public ActivityPageCallback(MainActivity a) { activity = a; }
    /**
     * The index is passed through unchanged, with no range check.
     */
    @Override public void onTabChanged(int p) { MainActivity.selectTabStatic(activity, p); }
}
