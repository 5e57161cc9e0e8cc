/*
 * Click listener that passes its activity and the clicked view to MainActivity.handleRestoreClick.
 */
package app.main;

import android.view.View;

import com.brinodex.app.main.MainActivity;

/**
 * Click -> handleRestoreClick.
 */
public final class RestoreClickForwarder implements View.OnClickListener {
    public final MainActivity activity;
    public RestoreClickForwarder(MainActivity a) { activity = a; }
    @Override public void onClick(View v) { MainActivity.handleRestoreClick(activity, v); }
}
