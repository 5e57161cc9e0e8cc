/*
 * Click listener that passes its activity and the clicked view to MainActivity.handleAboutClick
 * when tapped.
 */
package app.main;

import android.view.View;

import com.brinodex.app.main.MainActivity;

/**
 * Click -> MainActivity.handleAboutClick.
 */
public final class ToolbarClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public ToolbarClickListener(MainActivity a) { activity = a; }
    @Override public void onClick(View v) { MainActivity.handleAboutClick(activity, v); }
}
