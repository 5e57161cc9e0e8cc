/*
 * Click listener that passes its activity and the clicked view to
 * MainActivity.handleSettingsClick.
 */
package app.main;

import android.view.View;

import com.brinodex.app.main.MainActivity;

/**
 * Click -> handleSettingsClick.
 */
public final class SettingsClickForwarder implements View.OnClickListener {
    public final MainActivity activity;
    public SettingsClickForwarder(MainActivity a) { activity = a; }
    @Override public void onClick(View v) { MainActivity.handleSettingsClick(activity, v); }
}
