/*
 * Click listener that passes its activity and the clicked view to MainActivity.handleShareClick.
 */
package app.main;

import android.view.View;

import com.brinodex.app.main.MainActivity;

/**
 * Click -> handleShareClick.
 */
public final class ShareClickForwarder implements View.OnClickListener {
    public final MainActivity activity;
    public ShareClickForwarder(MainActivity a) { activity = a; }
    @Override public void onClick(View v) { MainActivity.handleShareClick(activity, v); }
}
