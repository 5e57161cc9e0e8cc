package listener;

import callbacks.StringCallback;
import com.brinodex.app.settings.SettingActivity;

/**
 * Hands the port typed in the settings screen to the activity, which checks it.
 */
public final class PortEnteredListener implements StringCallback {
    private final SettingActivity activity;

    public PortEnteredListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onValue(String port) {
        SettingActivity.invokePortEntered(activity, port);
    }
}
