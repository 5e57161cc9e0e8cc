/*
 * Click listener that passes its activity and the clicked view to MainActivity.handleWebClick.
 */
package app.main;

import android.view.View;

import com.brinodex.app.main.MainActivity;

/**
 * Click -> handleWebClick.
 */
public final class WebClickForwarder implements View.OnClickListener {
    public final MainActivity activity;
    public WebClickForwarder(MainActivity a) { activity = a; }
    @Override public void onClick(View v) { MainActivity.handleWebClick(activity, v); }
}
